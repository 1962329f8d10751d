package ischool.uds.executor.udt.converter;

/**
 * 用來轉換 Definition之值與 Incoming 之值。
 */
public interface IConverter {
	
	/**
	 * 轉換指定資料。
	 * @param original
	 * @return
	 */
	public String convert(String original);
}
