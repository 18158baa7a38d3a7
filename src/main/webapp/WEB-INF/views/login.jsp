<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><c:out value="${pageTitle}"/></title>
</head>
<body>
<h1><c:out value="${pageTitle}"/></h1>
<c:if test="${param.error != null}">
<p class="error">The username or password is incorrect.</p>
</c:if>
<form method="post" action="<c:url value='${authPath}'/>">
<label>Username <input type="text" name="username" autofocus></label>
<label>Password <input type="password" name="password"></label>
<button type="submit">Log in</button>
</form>
<c:if test="${not empty ugPath}">
<p><a href="<c:url value='${ugPath}'/>">User Guide</a></p>
</c:if>
</body>
</html>
