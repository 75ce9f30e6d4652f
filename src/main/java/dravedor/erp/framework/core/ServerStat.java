/*
 * Single process-wide record of the bound port and of whether startup has finished, both set by
 * ErpServer.startTomcat.
 */
package dravedor.erp.framework.core;

import java.net.InetAddress;
import java.net.UnknownHostException;

/*
 *  服务器状态
 */
public class ServerStat {
	private static final ServerStat stat = new ServerStat();

	/**
	 * volatile so values written by the starting thread are visible to request threads.
	 */
	private volatile boolean started;
	private volatile int port;

	public static ServerStat getStat() {
		return stat;
	}

	// 服务器标识：主机名:端口
	public String getServerStatId() {
		String hostName;
		try {
			// Resolved on every call; on failure "localhost" is used, giving for example
			// "localhost:8080". port is 0 until startTomcat sets it.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = "localhost";
		}
		return hostName + ":" + port;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
