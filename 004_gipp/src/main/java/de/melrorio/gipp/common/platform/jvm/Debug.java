package de.melrorio.gipp.common.platform.jvm;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

/**
 * Read the Java commandline options from the JVM and check if debugging is
 * active.
 */
class Debug {
	/**
	 * @return true if the JVM input arguments contain the JDWP agent option
	 *         "-agentlib:jdwp", false otherwise.
	 */
	public static boolean debuggingIsPossible() {
		// Searching the joined argument list also matches the option when it carries suboptions,
		// such as "-agentlib:jdwp=transport=dt_socket". It shows that a debugger may attach, not
		// that one has.
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		// The Java process arguments.
		List<String> jvmArgs = runtime.getInputArguments();
		// A JDWP agent allows a debugger to attach.
		return jvmArgs.toString().contains("-agentlib:jdwp");
	}
}
