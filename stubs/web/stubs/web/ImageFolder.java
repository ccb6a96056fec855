// Stand-in for the web host of the product images (Artikl.ObrazekUrl, the pickup item's
// ArImageUrl), as UrlLoadingTask loads them: GET /img/<file> answers the file from a folder, 404 when
// it is not there.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

class ImageFolder implements HttpHandler
{
	private final File folder;

	ImageFolder(File folder)
	{
		this.folder=folder;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		String name=ex.getRequestURI().getPath().substring("/img/".length());
		File f=new File(folder, name);
		if(name.isEmpty() || name.contains("..") || !f.isFile())
		{
			Http.send(ex, 404, "text/plain", "Not Found");
			return;
		}
		String type=Files.probeContentType(f.toPath());
		ex.getResponseHeaders().set("Content-Type", type!=null?type:"application/octet-stream");
		ex.sendResponseHeaders(200, f.length());
		try(OutputStream os=ex.getResponseBody())
		{
			Files.copy(f.toPath(), os);
		}
	}
}
