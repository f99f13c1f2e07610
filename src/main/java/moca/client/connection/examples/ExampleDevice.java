/*
 * Plays the device side of the RPC interface that the server calls. It reports one service and the
 * icon read from its configuration, answers calls to the sum operation, and prints each
 * notification it receives. The controller field is the only shared state: requestService claims
 * the service for one device, freeService releases it only for that same device, and isServiceFree
 * reads it. These three methods are synchronized on the instance, so a check and the assignment
 * that follows it cannot interleave with another call.
 */
package moca.client.connection.examples;

import java.util.ArrayList;
import java.util.List;

import moca.client.connection.DeviceClient;
import moca.client.connection.DeviceConfiguration;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.DeviceSideRPC;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.KnowledgeFilter;
import moca.thrift.generated_class.Operation;
import moca.thrift.generated_class.OperationArgument;
import moca.thrift.generated_class.Service;

import org.apache.thrift.TException;

/**
 * A device that joins the server with the device library. It offers one service, "calculator",
 * whose operation "sum" adds the values of its arguments, and prints what the server tells it.
 * Usage: ExampleDevice [config]  (default ./config/device_config.xml)
 */
public class ExampleDevice implements DeviceSideRPC.Iface {

	/**
	 * One Service object is built when the class loads and shared by every instance; getServices
	 * wraps it in a new list on each call.
	 */
	static final Service CALCULATOR = new Service("calculator", "Adds numbers", new ArrayList<Operation>());
	static {
		CALCULATOR.operations.add(new Operation("sum", "The sum of the arguments' values"));
	}

	List<Integer> icon;
	Device controller = null;

	public ExampleDevice(String configPath) {
		// The icon is read once, here, so changes to the configuration file after construction are
		// not seen by getIcon.
		icon = new DeviceConfiguration(configPath).getIcon();
	}

	public static void main(String[] args) {
		// With no argument, or a null array, the default configuration path is used.
		String configPath = (args != null && args.length > 0) ? args[0] : "./config/device_config.xml";
		DeviceClient client = DeviceClient.start(configPath, new ExampleDevice(configPath));
		System.out.println("Device " + client.CONFIG.ALIAS + " serving on port " + client.CONFIG.DEVICE_THRIFT_PORT);
	}

	@Override
	public String callService(Device contrl_dev, Service ser, Operation op, List<OperationArgument> serv_args) throws TException {
		// The server's crash detection calls with nulls: answering is enough.
		if (op == null)
			return "alive";
		if (!"sum".equals(op.name))
			throw new TException("Unknown operation : " + op.name);
		// Each argument value is parsed as a double and added, so "2" and "3.5" give "5.5" and an
		// empty list gives "0.0"; a value that is not a number makes Double.parseDouble throw
		// NumberFormatException.
		double sum = 0;
		for (OperationArgument a : serv_args)
			sum += Double.parseDouble(a.value);
		System.out.println("CALL " + op.name + " " + serv_args + " = " + sum);
		return String.valueOf(sum);
	}

	@Override
	public boolean isServiceExclusive(Service ser) {
		// Every service is reported exclusive, so at most one controller holds it at a time.
		return true;
	}

	@Override
	public synchronized boolean isServiceFree(Service ser) {
		return controller == null;
	}

	@Override
	public synchronized boolean requestService(Device contrl_dev, Service ser) {
		// A held service refuses every request, including a repeated one from the device that
		// already holds it.
		if (controller != null)
			return false;
		controller = contrl_dev;
		return true;
	}

	@Override
	public synchronized boolean freeService(Device contrl_dev, Service ser) {
		// Only the holding device, compared with equals, can free the service; freeing a free
		// service returns false.
		if (controller == null || !controller.equals(contrl_dev))
			return false;
		controller = null;
		return true;
	}

	@Override
	public boolean knowledgeUpdated(KnowledgeFilter filter, Knowledge k) {
		System.out.println("KNOWLEDGE UPDATED : " + k.source_alias + " // " + k.name + " = " + k.xml_content);
		return true;
	}

	@Override
	public void deviceConnected(Device d) {
		System.out.println("DEVICE CONNECTED : " + d.dev_alias + " @" + d.ip + ":" + d.socket_port);
	}

	@Override
	public void deviceDisconnected(Device d) {
		System.out.println("DEVICE DISCONNECTED : " + d.dev_alias + " @" + d.ip + ":" + d.socket_port);
	}

	@Override
	public void serverChange(String dis_ip, String new_ip, int new_port) {
		System.out.println("SERVER CHANGE : " + dis_ip + " -> " + new_ip + ":" + new_port);
	}

	@Override
	public List<Integer> getIcon() {
		return icon;
	}

	@Override
	public List<Service> getServices() {
		List<Service> services = new ArrayList<Service>();
		services.add(CALCULATOR);
		return services;
	}
}
