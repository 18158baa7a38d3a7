<%@ include file="virtual-menu.jspf" %>
