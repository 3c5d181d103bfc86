/*
 * Checks that SparkStart runs spark-submit on the Spark master over SSH, using a local SSH stub
 * and a fake spark-submit script. Each script call appends its arguments as one line, so the file
 * lists the commands in the order sent.
 */
package com.aldetra.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aldetra.stubs.SparkMasterSshServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SparkStartTest {
	static SshServer sshd;
	static Path args;

	@BeforeAll
	static void start() throws Exception {
		sshd = SparkMasterSshServer.start(22);
		// a spark-submit that records its arguments
		Path dir = Files.createTempDirectory("spark");
		args = dir.resolve("args.txt");
		File script = dir.resolve("spark/bin/spark-submit").toFile();
		script.getParentFile().mkdirs();
		Files.writeString(script.toPath(), "#!/bin/sh\necho \"$@\" >> " + args + "\n");
		script.setExecutable(true);
		// sparkUrl points at the temporary folder so the submit command reaches the fake script
		// under spark/bin.
		ClientConf.sparkUrl = dir.toString();
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop();
	}

	@Test
	void commandsRunOnTheMasterOverSsh() throws Exception {
		SparkStart.insertHbaseData(4);
		SparkStart.insertHbaseData(8, 4);
		SparkStart.removeHbaseData();
		String jar = " /home/spark/examples/jars/datascheduler.jar";
		String master = " --master spark://127.0.0.1:7077";
		// Expected settings per call: 4 gives 4G with 2 cores, 8 and 4 give 8G with 4 cores,
		// removal uses 6G with 2 cores.
		assertEquals(List.of(
				"--class com.aldetra.spark.InsertDataFactory" + master + " --executor-memory 4G --total-executor-cores 2 --executor-cores 2" + jar,
				"--class com.aldetra.spark.InsertDataFactory" + master + " --executor-memory 8G --total-executor-cores 4 --executor-cores 4" + jar,
				"--class com.aldetra.spark.RemoveTrackData" + master + " --executor-memory 6G --total-executor-cores 2 --executor-cores 2" + jar),
				Files.readAllLines(args));
	}

	@Test
	void aWrongPasswordRunsNothing() throws Exception {
		String password = ClientConf.sparkPassword;
		// The stub kept the password it read at start, so the changed client password fails login;
		// finally restores it for the other test.
		ClientConf.sparkPassword = "wrong";
		try {
			Files.deleteIfExists(args);
			assertThrows(RuntimeException.class, SparkStart::removeHbaseData);
		} finally {
			ClientConf.sparkPassword = password;
		}
		// No args file means spark-submit never ran.
		assertEquals(false, Files.exists(args));
	}
}
