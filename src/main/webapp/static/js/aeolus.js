/* 视图页面脚本 */
var aeolus = { version: "1.0" };
