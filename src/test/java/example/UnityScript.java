package example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.ralnevan.android.unity3d.UnityProxy;
import com.unity3d.player.UnityPlayer;

/**
 * Unity's part of a run: the calls that the game's scripts make, read from a file with one
 * {@code Method argument} a line (blank lines and lines starting with # are skipped). Each is
 * called on UnityProxy as Unity calls it, a static method by name with one String argument (the
 * rest of the line) or none; what Unity receives is printed by UnityPlayer.
 */
final class UnityScript {
	/** How long a call may take to answer before the next one is made. */
	private static final long ANSWER_MILLIS = 3000;

	private UnityScript() {
	}

	static void run(String file) throws Exception {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int space = line.indexOf(' ');
			String name = space < 0 ? line : line.substring(0, space);
			String argument = space < 0 ? "" : line.substring(space + 1).trim();
			System.out.println("unity calls: " + line);
			int before = UnityPlayer.sent.size();
			call(name, argument);
			long end = System.currentTimeMillis() + ANSWER_MILLIS;
			while (UnityPlayer.sent.size() == before && System.currentTimeMillis() < end) {
				Host.idleFor(50);
			}
		}
	}

	private static void call(String name, String argument) throws Exception {
		for (Method method : UnityProxy.class.getMethods()) {
			if (!Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			if (method.getName().equals(name) && method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == String.class) {
				method.invoke(null, argument);
				return;
			}
			if (method.getName().equals(name) && method.getParameterCount() == 0) {
				method.invoke(null);
				return;
			}
		}
		throw new IllegalArgumentException("UnityProxy has no method " + name + "(String) or " + name + "()");
	}
}
