// Stand-in for the AIDL interface of another app's connection service (bound through the action
// com.central.aidlservice.CONNECTION_SERVICE). That app is not part of this project; this file holds
// only the methods the app calls. The service behind it is a separate stand-in.
package svc.creative.aidlservice;

interface IConnectionInterface {
    void connect(String address);
    void disconnect(String address);
    boolean isConnected();
    void send(String hexFrame, String address);
    void registerClient(String clientName);
    void unRegisterClient(String clientName);
    void registerAsTrustedApp(String packageName, String hashedName);
}
