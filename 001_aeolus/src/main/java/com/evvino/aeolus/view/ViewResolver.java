/*
 * Single contract through which each view type writes a ModelAndView to the servlet response.
 */
package com.evvino.aeolus.view;

import com.evvino.aeolus.servlet.ModelAndView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ViewResolver {
    void convert(ModelAndView view, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
