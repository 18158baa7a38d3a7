/*
 * Renders the license-error view for GET requests under the error mapping, logging the productCode
 * request attribute when one was set by whatever forwarded here.
 */
package com.draratro.xwm.web.controller;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/error/")
public class ErrorController {
    private static CustomLogger logger = new CustomLogger(ErrorController.class);

    @RequestMapping(value = "/license", method = RequestMethod.GET)
    public String licenseError(HttpServletRequest request) {
        logger.debug(LogMarkerId.INFO, "[licenseError] License Error");
        // A non-String value in this attribute would fail the cast below with ClassCastException.
        if (request.getAttribute("productCode") != null) {
            String productCode = (String) request.getAttribute("productCode");
            logger.debug(LogMarkerId.INFO, "[licenseError] Product code : " + productCode);
        }
        return "license-error";
    }
}
