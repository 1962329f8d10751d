package ischool.dsa.server;

import ischool.dsa.exception.DSAServerException;
import ischool.dsa.utility.DSStatus;
import ischool.dsa.utility.Path;
import ischool.dsa.utility.reflection.JarClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 從 WEB-INF/deploy 目錄下的 JAR 檔載入類別，並快取已載入的類別。
 * 
 */
public class JavaClassManager
{	
        private ArrayList<JarClassLoader>  _jar_cache;
        private Hashtable<String, Class<?>> _class_cache;
        
	public JavaClassManager(){
		String classPath = Path.combine(Server.SERVER_ROOT, "WEB-INF" ,"deploy");
		   
		File dir = new File(classPath);
		 
		_class_cache = new Hashtable<>();
		 
		_jar_cache = new ArrayList<>();
		 
		if (dir.exists())
		{
			for (File file : dir.listFiles()) {
				if (file.getName().endsWith(".jar"))
				{
					ClassLoader classloader = this.getClass().getClassLoader();
					JarClassLoader loader = new JarClassLoader(classloader, file.getAbsolutePath());
					_jar_cache.add(loader);
				}
			}				
		}
		else
		{
			throw new DSAServerException(DSStatus.ServiceActivationError(
					"類別載入路徑不存在：" + dir.getAbsolutePath()));
		}	
	}
	
	public synchronized Class<?> forName(String className) throws ClassNotFoundException{
		Class<?> cls = null;
		
		try {
			if (!_class_cache.containsKey(className))
			{
				cls = Class.forName(className);
				_class_cache.put(className, cls);		
			}	      
			else
			{
				cls = _class_cache.get(className);
			}
			
			if (cls != null)
				return cls;
		} catch (Throwable ex) {
		}
		
		for (JarClassLoader each : _jar_cache) {
			try {
				cls = each.loadClass(className , true);
				
				if (cls != null)
				{
					_class_cache.put(className, cls);
					break;
				}
			} catch (Exception ex) {
			}
		}
		
		if(cls == null)
		{
			throw new  ClassNotFoundException("無法載入類別：" + className);
		}
		else
		{
			return cls;
		}
	}
}
