package com.lornerex.WujiForum;

import java.io.File;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * The multipart form that ForumCore posts: text fields and an optional picture file.
 */
public class ThinMultipartEntity extends MultipartEntity {
	public void addPart(String name, String value) {
		addPart(name, new StringBody(value, ContentType.TEXT_PLAIN.withCharset("UTF-8")));
	}

	public void addPart(String name, File file) {
		addPart(name, new FileBody(file));
	}
}
