/*
 * Serves a view as a resource chosen by its file extension, after setting the response encoding
 * from the application context. Images and unrecognised extensions are copied as bytes to the
 * output stream. CSS, properties and JavaScript are read as text. If that text contains a '${',
 * '<%' or '<sz:' marker, it is first rendered through BeetlView as a string template with request
 * variables. Each branch closes the stream it wrote to.
 */
package com.evvino.aeolus.view;

import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.utils.DyFileUtils;

import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileView implements ViewResolver {
    private static Logger logger = LoggerFactory.getLogger(FileView.class);

    public FileView() {
    }

    public void convert(ModelAndView view, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String charset = AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding();
        response.setCharacterEncoding(charset);
        String viewname = view.getViewName();
        // Lower-casing affects only the extension test, so 'LOGO.PNG' matches; the resource is
        // still read with the original name.
        viewname = viewname.toLowerCase();
        if (viewname.endsWith(".jpg") || viewname.endsWith(".png") || viewname.endsWith(".gif")) {
            byte[] bytes = DyFileUtils.readByteArrayFromResource(view.getViewName(), view.isRoot());
            // A missing resource leaves the response body empty.
            if (bytes != null) {
                ServletOutputStream os = response.getOutputStream();
                os.write(bytes);
                IOUtils.closeQuietly(os);
            }
        } else if (viewname.endsWith(".css")) {
            PrintWriter out = response.getWriter();
            String content = DyFileUtils.readFromResource(view.getViewName(), view.isRoot());
            // Text without any marker is sent unchanged, while a stylesheet using '${path}' is
            // rendered with the same bindings as a page.
            if (content.contains("${") || content.contains("<%") || content.contains("<sz:")) {
                BeetlView beetlView = new BeetlView();
                content = beetlView.convert(content, request, response);
            }
            // Set after the conversion, because BeetlView.init sets text/html.
            response.setContentType("text/css;charset=utf-8");
            out.write(content);
            IOUtils.closeQuietly(out);
        } else if (viewname.endsWith(".properties")) {
            PrintWriter out = response.getWriter();
            String content = DyFileUtils.readFromResource(view.getViewName(), view.isRoot());
            if (content.contains("${") || content.contains("<%") || content.contains("<sz:")) {
                BeetlView beetlView = new BeetlView();
                content = beetlView.convert(content, request, response);
            }
            response.setContentType("application/l10n;charset=utf-8");
            out.write(content);
            IOUtils.closeQuietly(out);
        } else if (viewname.endsWith(".js")) {
            PrintWriter out = response.getWriter();
            String content = DyFileUtils.readFromResource(view.getViewName(), view.isRoot());
            if (content.contains("${") || content.contains("<%") || content.contains("<sz:")) {
                BeetlView beetlView = new BeetlView();
                content = beetlView.convert(content, request, response);
            }
            response.setContentType("text/javascript;charset=utf-8");
            out.write(content);
            IOUtils.closeQuietly(out);
        } else {
            byte[] bytes = DyFileUtils.readByteArrayFromResource(view.getViewName(), view.isRoot());
            if (bytes != null) {
                ServletOutputStream os = response.getOutputStream();
                os.write(bytes);
                IOUtils.closeQuietly(os);
            }
        }
    }

}
