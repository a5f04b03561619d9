/*
 * Stand-in for the Modbus device: j2mod's RTU-over-TCP slave (unit 1) on a loopback port. TCP
 * devices talk to it directly, serial devices through the CH34x cable stand-in.
 * Arguments: the port, then the coils, discrete inputs, input registers and holding registers from
 * address 0, each group comma-separated (1 or 0 for bits, 0 to 65535 for words, - for none).
 */
package device;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;

public class ModbusDevice {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("Modbus device listening on port " + args[0]);
        Thread.currentThread().join();
    }

    public static ModbusSlave start(int port, String coils, String discretes, String inputs, String holdings) throws ModbusException {
        SimpleProcessImage image = new SimpleProcessImage(1);
        for (String value : values(coils)) {
            image.addDigitalOut(new SimpleDigitalOut(value.equals("1")));
        }
        for (String value : values(discretes)) {
            image.addDigitalIn(new SimpleDigitalIn(value.equals("1")));
        }
        for (String value : values(inputs)) {
            image.addInputRegister(new SimpleInputRegister(Integer.parseInt(value)));
        }
        for (String value : values(holdings)) {
            image.addRegister(new SimpleRegister(Integer.parseInt(value)));
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, true);
        slave.addProcessImage(1, image);
        slave.open();
        return slave;
    }

    private static String[] values(String group) {
        return group.equals("-") ? new String[0] : group.split(",");
    }
}
