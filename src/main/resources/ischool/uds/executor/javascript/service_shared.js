/*
 * Runs once in the shared scope of every JavaScript service.
 * __java_bridge is ischool.uds.executor.javascript.JavaBridge.
 */
function httpGet(url) {
	return String(__java_bridge.httpGet(url));
}

function httpPost(url, data) {
	return String(__java_bridge.httpPost(url, data));
}

function formatDate(date, pattern) {
	return String(__java_bridge.formatDate(date, pattern));
}

function decodeXml(data) {
	return String(__java_bridge.decodeXml(data));
}

function encodeXml(data) {
	return String(__java_bridge.encodeXml(data));
}
