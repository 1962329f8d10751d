package ischool.dsa.utility;

/**
 * ServiceFullName (packages[0].packages[1]....servicename)
 * 	FullName = <PackageFullName>.<ServiceName>
 */
public class ServiceNameParser {
	
	private String _fullname;
	private PackageNameParser _packageName;
	private String _serviceName;
	public ServiceNameParser(String fullname){
		_fullname = fullname;
		String packageName = "";
		String serviceName = fullname;
		if (fullname.indexOf(".") > -1){	
			serviceName = fullname.substring(fullname.lastIndexOf(".")+1, fullname.length());
			packageName = fullname.substring(0, fullname.lastIndexOf("."));
		}		
		_serviceName = serviceName;
		_packageName = new PackageNameParser(packageName);
				
	}	
	
	public String getName(){
		return _serviceName;
	}
	

	public String getFullname(){
		if (_fullname.equals("." + _serviceName)){
			return _serviceName;
		}
		return _fullname;
	}
	
	public String getPackageFullname(){
		return _packageName.getFullname();
	}
	
	public PackageNameParser getPackageNameParser(){
		return _packageName;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FullName:").append(_fullname).append("\n");
		
		sb.append("PackageName:").append(_packageName.getFullname()).append("\n");
		sb.append("ServiceName:").append(_serviceName).append("\n");
		sb.append("PackageLength:").append(_packageName.enumerateFullnames().size()).append("\n");
		return sb.toString();
	}
}
