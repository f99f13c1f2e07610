package moca.thrift.utils;

import java.io.IOException;
import java.net.ServerSocket;

import moca.server.model.ServerLog;
import moca.thrift.generated_class.Device;
import moca.thrift.generated_class.DeviceSideRPC;
import moca.thrift.generated_class.ServerSideRPC;

import org.apache.thrift.TProcessor;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.async.TAsyncMethodCall;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TNonblockingTransport;
import org.apache.thrift.transport.TTransportException;

public class ThriftUtils {
	
	/**
	 * These callbacks are shared and hold no state. Each only prints the error message to standard
	 * output, so one instance can serve any number of calls.
	 */
	public final static AsyncMethodCallback<TAsyncMethodCall<?>> DEFAULT_CALLBACK = new AsyncMethodCallback<TAsyncMethodCall<?>>() {

		@Override
		public void onError(Exception exception) {
			System.out.println("DEFAULT CALLBACK EXCEPTION ERROR : "+exception.getMessage());
		}

		@Override
		public void onComplete(TAsyncMethodCall<?> response) {
			//Envoy sans ack de la part de la cible
		}
	};

	public final static AsyncMethodCallback<Void> DEFAULT_CALLBACK_DEVICE_CONNECT = new AsyncMethodCallback<Void>() {

		@Override
		public void onError(Exception exception) {
			System.out.println("DEFAULT CALLBACK DEVICE CONNECT EXCEPTION ERROR : "+exception.getMessage());
		}

		@Override
		public void onComplete(Void response) {
			//Envoy sans ack de la part de la cible
		}
	};
	
	/**
	 * Prints the same text as DEFAULT_CALLBACK_DEVICE_CONNECT, so the log line alone does not tell
	 * which of the two calls failed.
	 */
	public final static AsyncMethodCallback<ServerSideRPC.AsyncClient.connect_call> DEFAULT_SERVER_CALLBACK_DEVICE_CONNECT = new AsyncMethodCallback<ServerSideRPC.AsyncClient.connect_call>() {

		@Override
		public void onError(Exception exception) {
			System.out.println("DEFAULT CALLBACK DEVICE CONNECT EXCEPTION ERROR : "+exception.getMessage());
		}

		@Override
		public void onComplete(ServerSideRPC.AsyncClient.connect_call response) {
			//Envoy sans ack de la part de la cible
		}
	};
	
	public final static AsyncMethodCallback<ServerSideRPC.AsyncClient.disconnect_call> DEFAULT_SERVER_CALLBACK_DEVICE_DISCONNECT = new AsyncMethodCallback<ServerSideRPC.AsyncClient.disconnect_call>() {

		@Override
		public void onError(Exception exception) {
			System.out.println("DEFAULT CALLBACK DEVICE DISCONNECT EXCEPTION ERROR : "+exception.getMessage());
		}

		@Override
		public void onComplete(ServerSideRPC.AsyncClient.disconnect_call response) {
			//Envoy sans ack de la part de la cible
		}
	};
	
	public final static AsyncMethodCallback<Void> DEFAULT_CALLBACK_DEVICE_DISCONNECT = new AsyncMethodCallback<Void>() {

		@Override
		public void onError(Exception exception) {
			System.out.println("DEFAULT CALLBACK DEVICE DISCONNECT EXCEPTION ERROR : "+exception.getMessage());
		}

		@Override
		public void onComplete(Void response) {
			//Envoy sans ack de la part de la cible
		}
	};

	public final static AsyncMethodCallback<Void> DEFAULT_CALLBACK_KNOWLEDGE_SUBSCRIPTION = new AsyncMethodCallback<Void>() {

		@Override
		public void onError(Exception exception) {
			System.out.println("DEFAULT CALLBACK KNOWLEDGE SUBSCRIPTION EXCEPTION ERROR : "+exception.getMessage());
		}

		@Override
		public void onComplete(Void response) {
			//Envoy sans ack de la part de la cible
		}
	};
	
	public final static AsyncMethodCallback<Void> DEFAULT_CALLBACK_SERVER_CHANGE = new AsyncMethodCallback<Void>() {

		@Override
		public void onError(Exception exception) {
			System.out.println("SERVER_CHANGE CALLBACK EXCEPTION ERROR : "+exception.getMessage());
		}

		@Override
		public void onComplete(Void response) {
			//Envoy sans ack de la part de la cible
		}
	};

	/**
	 * Serves processor on a new thread, and port 0 means any free port. Returns the port actually
	 * bound, which may differ from the one requested, or 0 if no free port could be found.
	 */
	public static int startMultiThreadServer(int port, TProcessor processor)
    {
    	try {
    		TNonblockingServerSocket serverTransport = null;
            // Loops until a bind succeeds. Any failed bind, even of a port the caller asked for,
            // falls back to a fresh free port.
            while (serverTransport==null) {
                if(port==0){
                	ServerSocket s;
                	try {
						// The OS picks a free port. The probe socket is closed so Thrift can bind
						// that port, and if another process takes it first the loop retries.
						s = new ServerSocket(0);
						port = s.getLocalPort();
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
						return 0;
					}
                	
                }
    			try {
    				serverTransport = new TNonblockingServerSocket(port);
    			} catch (TTransportException e) {
    				serverTransport = null;
    				port=0;
    			}
            	
            }
            final TNonblockingServer.Args args =new TNonblockingServer.Args(serverTransport).processor(processor);
            final TServer server = new TNonblockingServer(args);
            // serve() blocks until the server stops, so it runs on its own thread. This method
            // returns once the thread has started, not once the server is listening.
            new Thread(){public void run() {
            	try {
            		server.serve();
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
            }}.start();

    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return port;
    }
    
    
    
    
    private static TAsyncClientManager clientManager = null;

    /** The one client manager, and selector thread, that every async client of this program shares. */
    public static synchronized TAsyncClientManager clientManager() throws IOException {
    	if(clientManager == null) clientManager = new TAsyncClientManager();
    	return clientManager;
    }
    
    /**
     * Builds an async client to the device's ip and socket_port, on the shared client manager, for
     * one call: its socket is closed once that call is over. Returns null if setup throws, so
     * callers must check.
     */
    public static DeviceSideRPC.AsyncClient call(Device device){

		try {
			ServerLog.log_debug("THRIFT CONNECTION TO : "+device.ip+":"+device.socket_port);
            TProtocolFactory protocol = new TBinaryProtocol.Factory();
            final TNonblockingTransport transport = new TNonblockingSocket(device.ip, device.socket_port);
            
			return new DeviceSideRPC.AsyncClient(protocol, clientManager(), transport) {
				protected void onComplete() { super.onComplete(); transport.close(); }
				protected void onError(Exception e) { super.onError(e); transport.close(); }
			};
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
    
  
    
}
