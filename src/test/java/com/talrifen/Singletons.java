package com.talrifen;

import com.talrifen.engine.EngineRecord;
import com.talrifen.host.AndroidHost;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Test support: each test starts as a new process would, with no project singleton alive and an
 * empty engine record (Robolectric keeps static fields between tests), on a prepared host.
 */
public final class Singletons {

	public static void reset() {
		EngineRecord.clear();
		resetIn(new File("target/classes/com/talrifen"), "com.talrifen");
		AndroidHost.prepare();
	}

	private static void resetIn(File dir, String pkg) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				resetIn(file, pkg + "." + name);
			} else if (name.endsWith(".class")) {
				try {
					Class<?> type = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
							Singletons.class.getClassLoader());
					for (Field field : type.getDeclaredFields()) {
						int mods = field.getModifiers();
						if (Modifier.isStatic(mods) && !Modifier.isFinal(mods) && field.getType() == type) {
							field.setAccessible(true);
							field.set(null, null);
						}
					}
				} catch (Throwable ignored) {
					// classes that cannot load here hold no singleton of this project
				}
			}
		}
	}
}
