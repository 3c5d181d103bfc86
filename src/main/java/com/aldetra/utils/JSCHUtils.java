package com.aldetra.utils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;

/**
 * Runs commands on another machine over SSH with a user and password.
 */
public class JSCHUtils {
	private static final JSCHUtils instance = new JSCHUtils();

	public static JSCHUtils getInstance() {
		return instance;
	}

	/**
	 * A connected session, or null when the connection or the login fails.
	 */
	public Session connect(String host, int port, String user, String password) {
		try {
			Session session = new JSch().getSession(user, host, port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(30000);
			return session;
		} catch (JSchException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Prints the command's output and errors as they come; returns when the command has ended.
	 */
	public void execCmd(Session session, String cmd) throws JSchException, IOException {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(cmd);
		channel.setErrStream(System.err, true);
		channel.setOutputStream(System.out, true);
		channel.connect();
		try {
			while (!channel.isClosed()) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			channel.disconnect();
		}
	}
}
