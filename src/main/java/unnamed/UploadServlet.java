package unnamed;

import android.util.Log;

import com.lanrino.ioioscript.IOIOScript;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Takes multipart uploads at /upload and saves each file in the folder named by the "Folder" init
 * parameter (the app's folder when none is given). The script server ("IsIDE" = "no") then calls
 * the script function named by "OnUpload" with the file's path and the client's address; the IDE
 * server ("IsIDE" = "yes") refreshes the IDE page.
 */
public class UploadServlet extends HttpServlet {

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();

		boolean isIde = "yes".equals(getInitParameter("IsIDE"));
		String folder = getInitParameter("Folder");
		if (folder == null) folder = AndroidUtils.mapPath("/sdcard/" + IOIOScript.appName, "");
		String onUpload = getInitParameter("OnUpload");

		try {
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : items) {
				if (item.isFormField()) continue;
				String name = new File(item.getName()).getName();
				if (name.length() == 0) continue;
				File file = new File(folder, name);
				item.write(file);
				item.delete();
				if (DebugFlags.enabled) Log.d("Nxt", "Uploaded: " + file.getPath());

				if (isIde) {
					IOIOScript.firstInstance.evaluateScript("OnIDE( 'refresh' )", 1, IOIOScript.firstInstance.chromeClient.backWebView);
				}
				else if (onUpload != null) {
					WebServer.event.OnEvent(onUpload + "(\\\"" + file.getPath().replace("\\", "\\\\\\\\").replace("\"", "\\\\\\\"") + "\\\",\\\"" + request.getRemoteAddr() + "\\\")");
				}
			}
			out.println("{\"status\":\"ok\"}");
		}
		catch (Exception e) {
			Log.e("Nxt", "Upload failed: " + e);
			out.println("{\"status\":\"error\"}");
		}
	}
}
