/*
 * Class loader for one JAR file, given as a filesystem path and turned into a file URL; lookups
 * follow URLClassLoader's parent-first delegation.
 */
package ischool.dsa.utility.reflection;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 從單一 JAR 檔載入類別，先問上層的 ClassLoader。
 */
public class JarClassLoader extends URLClassLoader {

	public JarClassLoader(ClassLoader parent, String jarPath) {
		super(new URL[] { toURL(jarPath) }, parent);
	}

	/**
	 * Only delegates; overriding it makes the protected two-argument form public to callers.
	 */
	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		return super.loadClass(name, resolve);
	}

	private static URL toURL(String jarPath) {
		try {
			return new File(jarPath).toURI().toURL();
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException("Invalid jar path : " + jarPath, ex);
		}
	}
}
