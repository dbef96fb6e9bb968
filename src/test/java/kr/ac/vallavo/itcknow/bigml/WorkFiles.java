package kr.ac.vallavo.itcknow.bigml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Files and folders a test makes or expects a program to write, relative to the project root where
 * the programs read and write; clean() removes them again, newest first.
 */
public class WorkFiles {
	public interface Body {
		void run() throws Exception;
	}

	private final Deque<File> made = new ArrayDeque<File>();

	/**
	 * Records only the highest folder this call creates, so clean() removes every level mkdirs
	 * added and nothing that already existed.
	 */
	public File dir(String path) {
		File top = null;
		for (File p = new File(path).getAbsoluteFile(); p != null && !p.exists(); p = p.getParentFile()) {
			top = p;
		}
		new File(path).mkdirs();
		if (top != null) {
			made.push(top);
		}
		return new File(path);
	}

	public File expect(String path) {
		File f = new File(path);
		if (f.getParent() != null) {
			dir(f.getParent());
		}
		// A file that already exists is not recorded, so clean() leaves it in place.
		if (!f.exists()) {
			made.push(f);
		}
		return f;
	}

	public File write(String path, String text) throws IOException {
		File f = expect(path);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	public void clean() {
		while (!made.isEmpty()) {
			delete(made.pop());
		}
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	/**
	 * Runs body and returns what it printed to System.out.
	 */
	public static String stdout(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			body.run();
		} finally {
			// Restored even if body throws, so later output is not captured.
			System.setOut(old);
		}
		return buffer.toString("UTF-8");
	}
}
