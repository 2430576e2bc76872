/*
 * Fixed mDNS service type, instance name, port and TXT text that RegisterService advertises.
 */
package mDNS;

public class Constants {
  public static final String TYPE = "_http._tcp.local.";
  public static final String NAME = "exampleServiceName";
  public static final int PORT = 9999;
  public static final String TEXT = "path=index.html";
}
