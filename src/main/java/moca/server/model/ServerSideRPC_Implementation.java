/*
 * Answers the server's Thrift RPC interface. Device connect, disconnect and status calls go to the
 * device list manager. Knowledge store, query and subscribe calls go to the knowledge manager.
 * Service calls are forwarded to the target device through an asynchronous Thrift client. Each
 * forwarded call makes a fresh ResultHandler and passes it to one of the nested callbacks, then
 * blocks, checking every 20 ms until the callback sets a result or discards; a discard is rethrown
 * as a TException carrying the discard message.
 */
package moca.server.model;

import java.util.List;
import java.util.Vector;

import moca.server.main.MOCA_DSA_Main;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.DeviceStatus;
import moca.thrift.generated_class.Knowledge;
import moca.thrift.generated_class.KnowledgeFilter;
import moca.thrift.generated_class.Operation;
import moca.thrift.generated_class.OperationArgument;
import moca.thrift.generated_class.ServerSideRPC;
import moca.thrift.generated_class.Service;
import moca.thrift.utils.ResultHandler;
import moca.thrift.utils.ThriftUtils;

import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.brilador.libs.EGL_Utils;

public class ServerSideRPC_Implementation implements ServerSideRPC.Iface {

	/**
	 * Holder of the managers; all device and knowledge state used below is reached through it.
	 */
	MOCA_DSA_Main dsa_main;
	ServerChange_Listenner listener;

	/**
	 * Bridges the asynchronous callService reply into a ResultHandler that the calling thread is
	 * polling. onError discards with the exception message, which ends the poll with a TException;
	 * onComplete stores the reply string, which ends it with that value.
	 */
	static class CallServiceHandler implements AsyncMethodCallback<String> {
		ResultHandler resultHandler;

		public CallServiceHandler(ResultHandler res) {
			resultHandler = res;
		}

		public void onError(Exception e) {
			e.printStackTrace();
			resultHandler.discard(e.getMessage());

		}

		public void onComplete(String response) {
			resultHandler.result = response;
		}
	}

	/**
	 * Same contract as CallServiceHandler, for the Boolean reply of freeService.
	 */
	static class FreeServiceHandler implements AsyncMethodCallback<Boolean> {
		ResultHandler resultHandler;

		public FreeServiceHandler(ResultHandler res) {
			resultHandler = res;
		}

		public void onError(Exception e) {
			e.printStackTrace();
			resultHandler.discard(e.getMessage());

		}

		public void onComplete(Boolean response) {
			resultHandler.result = response;
		}
	}

	/**
	 * Same contract as CallServiceHandler, for the Boolean reply of isServiceExclusive.
	 */
	static class IsServiceExclusiveHandler
			implements AsyncMethodCallback<Boolean> {
		ResultHandler resultHandler;

		public IsServiceExclusiveHandler(ResultHandler res) {
			resultHandler = res;
		}

		public void onError(Exception e) {
			e.printStackTrace();
			resultHandler.discard(e.getMessage());

		}

		public void onComplete(Boolean response) {
			resultHandler.result = response;
		}
	}

	/**
	 * Same contract as CallServiceHandler, for the Boolean reply of isServiceFree.
	 */
	static class IsServiceFreeHandler implements AsyncMethodCallback<Boolean> {
		ResultHandler resultHandler;

		public IsServiceFreeHandler(ResultHandler res) {
			resultHandler = res;
		}

		public void onError(Exception e) {
			e.printStackTrace();
			resultHandler.discard(e.getMessage());

		}

		public void onComplete(Boolean response) {
			resultHandler.result = response;
		}
	}

	/**
	 * Same contract as CallServiceHandler, for the Boolean reply of requestService.
	 */
	static class RequestServiceHandler implements AsyncMethodCallback<Boolean> {
		ResultHandler resultHandler;

		public RequestServiceHandler(ResultHandler res) {
			resultHandler = res;
		}

		public void onError(Exception e) {
			e.printStackTrace();
			resultHandler.discard(e.getMessage());

		}

		public void onComplete(Boolean response) {
			resultHandler.result = response;
		}
	}

	public ServerSideRPC_Implementation(MOCA_DSA_Main dsa, ServerChange_Listenner svl) {
		dsa_main = dsa;
		listener = svl;
	}

	public boolean connect(Device instance) throws TException {
		ServerLog.log_debug("DEVICE CONNECTION THROUGH THRIFT : " + instance.dev_alias);
		// Registration is handed to the device list manager, and true is returned whatever that
		// call does.
		dsa_main.getDevicelistManager().addNewDevice(instance);
		return true;
	}

	public boolean disconnect(Device d) throws TException {
		ServerLog.log_debug("DEVICE DISCONNECTION THROUGH THRIFT : " + d.dev_alias);
		dsa_main.getDevicelistManager().disconnect(d);
		return true;
	}

	public List<Device> getAvailableDeviceList() throws TException {
		ServerLog.log_debug("LIST OF CONNECTED DEVICES REQUESTED :");
		// The list is fetched once for logging and again for the return value, so the two reads
		// can differ if devices change in between.
		for (Device d : dsa_main.getDevicelistManager().getDevicesAsList()) {
			ServerLog.log_debug("     >> " + d.getDev_alias());
		}
		return dsa_main.getDevicelistManager().getDevicesAsList();
	}

	public DeviceStatus getStatus(Device dev) throws TException {
		if (dsa_main.getDevicelistManager().getDeviceByHash(dev.dev_alias + ":" + dev.ip + "@" + dev.socket_port) != null)
			return DeviceStatus.RUNNING;
		return DeviceStatus.DISCONNECTED;
	}

	public String callService(Device target_dev, Device contrl_dev, Service ser, Operation op,
			List<OperationArgument> serv_args) throws TException {
		ResultHandler res = new ResultHandler();
		// The callback runs on another thread, so this call returns before any result exists; the
		// loop below waits for it.
		ThriftUtils.call(target_dev).callService(contrl_dev, ser, op, serv_args, new CallServiceHandler(res));
		// poll until the async callback stores a result or discards the call
		while (!res.discarded && res.result == null) {
			EGL_Utils.delay(20);
		}
		// Discarded is checked first because result is still null after a discard.
		if (res.discarded) {
			throw new TException(res.discardMessage);
		}
		return res.result.toString();
	}

	public boolean isServiceExclusive(Device target_dev, Service ser) throws TException {
		ResultHandler res = new ResultHandler();
		ThriftUtils.call(target_dev).isServiceExclusive(ser, new IsServiceExclusiveHandler(res));
		while (!res.discarded && res.result == null) {
			EGL_Utils.delay(20);
		}
		if (res.discarded) {
			throw new TException(res.discardMessage);
		}
		// The stored Object is cast to Boolean and unboxed for the primitive return type.
		return (Boolean) res.result;
	}

	public boolean isServiceFree(Device target_dev, Service ser) throws TException {
		ResultHandler res = new ResultHandler();
		ThriftUtils.call(target_dev).isServiceFree(ser, new IsServiceFreeHandler(res));
		while (!res.discarded && res.result == null) {
			EGL_Utils.delay(20);
		}
		if (res.discarded) {
			throw new TException(res.discardMessage);
		}
		return (Boolean) res.result;
	}

	public boolean requestService(Device target_dev, Device contrl_dev, Service ser) throws TException {
		ResultHandler res = new ResultHandler();
		ThriftUtils.call(target_dev).requestService(contrl_dev, ser, new RequestServiceHandler(res));
		while (!res.discarded && res.result == null) {
			EGL_Utils.delay(20);
		}
		if (res.discarded) {
			throw new TException(res.discardMessage);
		}
		return (Boolean) res.result;
	}

	public boolean freeService(Device target_dev, Device contrl_dev, Service ser) throws TException {
		ResultHandler res = new ResultHandler();
		ThriftUtils.call(target_dev).freeService(contrl_dev, ser, new FreeServiceHandler(res));
		while (!res.discarded && res.result == null) {
			EGL_Utils.delay(20);
		}
		if (res.discarded) {
			throw new TException(res.discardMessage);
		}
		return (Boolean) res.result;
	}

	@Override
	public void storeKnowledge(Device source, Knowledge data, boolean persistant) throws TException {
		// The caller's alias overwrites whatever source_alias the client sent, so stored knowledge
		// names the sending device.
		data.source_alias = source.getDev_alias();
		dsa_main.getKnowledgeManager().rpc_store(data, persistant);
	}

	@Override
	public List<Knowledge> getKnowledge(KnowledgeFilter filter) throws TException {
		// Every stored item is tested against the filter; if nothing matches, an empty list is
		// returned.
		Vector<Knowledge> res = new Vector<Knowledge>();
		for(Knowledge k:dsa_main.getKnowledgeManager().getAllKnowledge()){
			if(Knowledge_Manager.match(k,filter)){
				res.add(k);
			}
		}
		return res;
	}

	@Override
	public void subscribeToUpdate(Device d, KnowledgeFilter filter) throws TException {
		// Subscription for device d is recorded with its filter, then logged to standard output.
		dsa_main.getKnowledgeManager().registerNewSubscription(d, filter);
		System.out.println("Register new subscription to "+filter);
	}

}
