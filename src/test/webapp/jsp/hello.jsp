<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>JSP视图</title></head>
<body>
<p id="jsp">jsp view: path=<%= request.getAttribute("path") %>, adminPath=<%= request.getAttribute("adminPath") %>, theme=<%= request.getAttribute("__THEME__") %></p>
</body>
</html>
