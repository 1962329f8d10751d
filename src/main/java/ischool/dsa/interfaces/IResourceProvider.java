/*
 * Looks up resource elements by name; contains lets callers test for a name before calling get.
 */
package ischool.dsa.interfaces;

import org.w3c.dom.Element;

/**
 * 依名稱提供 Resource 元素。
 */
public interface IResourceProvider
{
	boolean contains(String name);

	Element get(String name);
}
