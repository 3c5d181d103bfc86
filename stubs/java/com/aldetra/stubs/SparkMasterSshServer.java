package com.aldetra.stubs;

import com.aldetra.utils.ClientConf;

import java.io.IOException;
import java.nio.file.Paths;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * STAND-IN for the SSH server of the Spark master machine, which SparkStart logs in to (Apache
 * MINA sshd). Listens on sparkMasterIp port 22, accepts only the sparkUsername and sparkPassword
 * of client.properties and runs each command in a local shell (in this process's folder),
 * streaming its output back.
 */
public class SparkMasterSshServer {

	public static SshServer start(int port) throws IOException {
		String sparkUsername = ClientConf.sparkUsername, sparkPassword = ClientConf.sparkPassword;
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(ClientConf.sparkMasterIp);
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target", "ssh-host-key.ser")));
		sshd.setPasswordAuthenticator((user, password, session) -> sparkUsername.equals(user)
				&& sparkPassword.equals(password));
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command)
				.createShell(channel));
		sshd.start();
		return sshd;
	}

	public static void main(String[] args) throws Exception {
		start(22);
		System.out.println("SSH stand-in listening on " + ClientConf.sparkMasterIp + ":22");
		Thread.currentThread().join();
	}
}
