/*
 * MoCA DSA interface: the server's RPC (ServerSideRPC) and each device's RPC (DeviceSideRPC).
 */
namespace java moca.thrift.generated_class

enum DeviceStatus {
	RUNNING,
	DISCONNECTED
}

struct Device {
	1: string ip,
	2: string dev_alias,
	3: i32 socket_port,
	4: bool available,
	5: string type,
	6: i32 version,
	7: string server_ip
}

struct Knowledge {
	1: string name,
	2: string source_alias,
	3: string xml_content,
	4: i32 identifier
}

struct KnowledgeFilter {
	1: optional string name_filter,
	2: optional Device source
}

struct Operation {
	1: string name,
	2: string description
}

struct OperationArgument {
	1: string name,
	2: string value
}

struct Service {
	1: string name,
	2: string description,
	3: list<Operation> operations
}

service ServerSideRPC {
	bool connect(1: Device instance),
	bool disconnect(1: Device d),
	list<Device> getAvailableDeviceList(),
	DeviceStatus getStatus(1: Device dev),
	string callService(1: Device target_dev, 2: Device contrl_dev, 3: Service ser, 4: Operation op, 5: list<OperationArgument> serv_args),
	bool isServiceExclusive(1: Device target_dev, 2: Service ser),
	bool isServiceFree(1: Device target_dev, 2: Service ser),
	bool requestService(1: Device target_dev, 2: Device contrl_dev, 3: Service ser),
	bool freeService(1: Device target_dev, 2: Device contrl_dev, 3: Service ser),
	void storeKnowledge(1: Device source, 2: Knowledge data, 3: bool persistant),
	list<Knowledge> getKnowledge(1: KnowledgeFilter filter),
	void subscribeToUpdate(1: Device d, 2: KnowledgeFilter filter)
}

service DeviceSideRPC {
	string callService(1: Device contrl_dev, 2: Service ser, 3: Operation op, 4: list<OperationArgument> serv_args),
	bool isServiceExclusive(1: Service ser),
	bool isServiceFree(1: Service ser),
	bool requestService(1: Device contrl_dev, 2: Service ser),
	bool freeService(1: Device contrl_dev, 2: Service ser),
	bool knowledgeUpdated(1: KnowledgeFilter filter, 2: Knowledge k),
	void deviceConnected(1: Device d),
	void deviceDisconnected(1: Device d),
	void serverChange(1: string dis_ip, 2: string new_ip, 3: i32 new_port),
	list<i32> getIcon(),
	list<Service> getServices()
}
