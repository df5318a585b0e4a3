/*
 * Renders a web page to an image file by running phantomjs with a rasterize script, the page URL
 * and the output path. It returns the text the script prints after its success prefix.
 */
package org.elleto.util.html;

import java.io.IOException;

import org.elleto.conf.Configuration;
import org.elleto.core.SmartException;
import org.elleto.util.ShellCommand;
import org.elleto.util.StringUtils;

public class PageCapture {
    private String rasteriseJs = null;

    public PageCapture(Configuration conf) {
        // Without the configuration entry, the script path defaults to a path relative to the
        // working directory.
        this.rasteriseJs = conf.get("phantomjs.rasterize.js", "./work/phantomjs/rasterize.js");
    }

    public PageCapture(String rasteriseJs) {
        this.rasteriseJs = rasteriseJs;
    }

    /**
     * url: 网页地址 <br>
     * output: 输出文件路径（图片文件全路径）
     * 
     * @param url
     * @param output
     * @return
     * @throws SmartException
     */
    public String capture(String url, String output) throws SmartException {
        String[] command = { "phantomjs", rasteriseJs, url, output };
        try {
            String result = ShellCommand.SimpleCommandExecutor.execCommand(command, 120L);
            // Output that is null or lacks the "success:" prefix becomes a SmartException carrying
            // that output and the URL. substring(8) drops the eight-character prefix.
            if (result == null || !result.startsWith("success:")) {
                throw new SmartException(result + ", url=" + url);
            } else {
                return StringUtils.trim(result.substring(8));
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new SmartException("截取网页屏幕出现错误，url:" + url + ", message:" + e.getMessage());
        }
    }
}
