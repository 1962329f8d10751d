/*
 * Loads classes by name from the class path or system loader when it can. Otherwise it reads the
 * matching .class file under a fixed root directory and defines it in this loader.
 */
package ischool.dsa.utility.reflection;

import ischool.dsa.utility.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileClassLoader extends ClassLoader {
	/**
	 * Directory that class files are resolved against; it is set once in the constructor and is
	 * never null.
	 */
	private String _rootDir;

	public FileClassLoader(String rootDir) {
		if (rootDir == null) {
			throw new IllegalArgumentException("Null root directory");
		}
		_rootDir = rootDir;
	}

	/**
	 * Lookup order is Class.forName, then classes already defined here, then the system loader,
	 * and only then the root directory; each failure falls through to the next step.
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {

			// 檢查要載入的類別是否已經被載入過了
			Class<?> clazz = findLoadedClass(name);
			if (clazz == null) {

				// 如果沒有被載入過，載入此類別
				// 要再檢查系統類別，不然這邊會出錯
				try {
					clazz = findSystemClass(name);
				} catch (ClassNotFoundException ex) {
					clazz = null;
				}
				if (clazz == null) {

					// 將 . 取代成路徑分隔符號
					String fileName = name.replace('.',
							File.separatorChar) + ".class";
					// For example, a.b.C becomes a/b/C.class (with the platform separator), joined
					// to the root directory.
					fileName = Path.combine(_rootDir, fileName);
					// A missing or unreadable file ends in ClassNotFoundException here, before
					// anything is defined.
					byte[] classData = loadClassData(fileName);

					// 把這個 class 定義成一個 Class instance
					clazz = defineClass(name, classData, 0, classData.length);
				}
			}
			return clazz;
		}
	}

	/**
	 * 將指定檔名的類別檔，讀成 byte array
	 * 
	 * @param fileName
	 *            類別檔的檔名
	 * @return 類別檔的內容
	 * @throws ClassNotFoundException
	 *             無法讀取類別檔時
	 */
	private byte[] loadClassData(String fileName)
			throws ClassNotFoundException {
		byte[] classData = null;
		InputStream inputStream = null;

		try {
			File file = new File(fileName);
			inputStream = new FileInputStream(file);
			// The array is sized from the file length cast to int, and filled by one read call
			// from offset zero.
			int fileSize = (int) file.length();
			classData = new byte[fileSize];
			inputStream.read(classData, 0, fileSize);
		} catch (IOException e) {
			throw new ClassNotFoundException("Cannot read class data", e);
		} finally {
			// Closing runs whether or not reading succeeded; a close failure is also reported as
			// ClassNotFoundException.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				throw new ClassNotFoundException("Cannot read class data", e);
			}
		}
		return classData;
	}
}
