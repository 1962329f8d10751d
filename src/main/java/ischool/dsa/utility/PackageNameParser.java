package ischool.dsa.utility;

import java.util.ArrayList;

public class PackageNameParser {

	private String _fullname;
	private ArrayList<String> _packages= new ArrayList<String>();
	
	public PackageNameParser(String fullname){
		_fullname = fullname;
		if (fullname.startsWith("."))
			_fullname = fullname.substring(1);
		String[] parts = _fullname.split("\\.");
		for (String name : parts){
			_packages.add(name);
		}
	}
		
	public String getName(){
		return _packages.get(_packages.size() - 1);
	}
	
	public String getFullname(){
		return convertEmpty(_fullname);
	}
	
	public String getParentName(){
		if (_packages.size() > 1)
			return _packages.get(_packages.size() - 2);
		else
			return ".";
	}
	
	public String getParentFullName(){		
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i < (_packages.size() - 1) ; i++){
			sb.append(_packages.get(i));
			if (i < (_packages.size() - 2))
				sb.append(".");
		}
		return convertEmpty(sb.toString());
	}
	
	/**
	 * 列舉所有的 PackageName
	 * 例如 ischool.letpas 回傳 
	 * [0] ischool
	 * [1] ischool.letpas
	 * @return
	 */
	public ArrayList<PackageNameParser> enumerateFullnames(){
		ArrayList<PackageNameParser> list = new ArrayList<PackageNameParser>();
		StringBuilder currentName = new StringBuilder();
		for (String name : _packages){
			if (currentName.length() > 0)
				currentName.append(".");
			currentName.append(name);
			PackageNameParser p = new PackageNameParser(currentName.toString());
			list.add(p);
		}		
		return list;
	}
	
	/**
	 * 取得非頂層 package 的 fullname
	 * 例如 ischool.letpas.medical，回傳 letpas.medical
	 * 如果只有一組 package, 回傳 null。
	 * @return
	 */
	public String getChildFullName(){
		if (_fullname.indexOf(".") < 0)
			return null;
		return _fullname.substring(_fullname.indexOf(".") + 1, _fullname.length());
	}
		
	/**
	 * 取得最頂層 package 的 name
	 * 例如 ischool.letpas.medical，回傳 ischool
	 * @return
	 */
	public String getTopParentName(){
		if (_fullname.indexOf(".")  < 0)
			return convertEmpty(_fullname);
		return _fullname.substring(0,_fullname.indexOf("."));
	}
	
	private String convertEmpty(String value){
		if (value.equals(""))
			return ".";
		return value;
	}
}
