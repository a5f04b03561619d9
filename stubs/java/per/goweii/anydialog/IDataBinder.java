/*
 * Stand-in for the AnyDialog library's view binder, which no registry serves.
 */
package per.goweii.anydialog;

public interface IDataBinder {
    void bind(AnyDialog dialog);
}
