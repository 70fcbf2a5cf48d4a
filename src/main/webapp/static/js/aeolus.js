/* 视图页面脚本 */
var aeolus = { version: "1.0" };

/* 以表单编码POST参数(对象、FormData或URLSearchParams)，返回fetch的Promise */
aeolus.post = function (url, params) {
	return fetch(url, {
		method: "POST", credentials: "same-origin",
		headers: {"Content-Type": "application/x-www-form-urlencoded", "Accept": "application/json"},
		body: new URLSearchParams(params).toString()
	});
};
