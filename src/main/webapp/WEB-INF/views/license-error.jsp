<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>License Error</title>
</head>
<body>
<h1>License Error</h1>
<p>The license <span class="product-code"><c:out value="${productCode}"/></span> is not active.</p>
</body>
</html>
