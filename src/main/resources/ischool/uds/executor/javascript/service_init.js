/*
 * Runs in the local scope of each service call, before the service code.
 * __js_service_context is ischool.uds.executor.javascript.JSServiceContext.
 */
function getRequest() {
	return __js_service_context.getRequest();
}

function getXmlRequestString() {
	return String(__js_service_context.getXmlRequestString());
}

function throwError(msg, code) {
	__js_service_context.throwError(String(msg), code == null ? "" : String(code));
}

function print(msg) {
	__js_service_context.print(String(msg));
}

function getResource(name) {
	return String(__js_service_context.getResource(name));
}

function rawContent(content) {
	return __js_service_context.rawContent(String(content));
}

function executeSql(sql) {
	return __js_service_context.executeSql(sql);
}

function getContextProperty(name) {
	return String(__js_service_context.getContextProperty(name));
}

function getDBDateTime() {
	return __js_service_context.getDBDateTime();
}

function convertToDate(dateString, pattern) {
	return __js_service_context.convertToDate(dateString, pattern);
}
