/*
 * Holds the title, path and add time of one MediaStore file, with the add time kept in
 * milliseconds.
 */
package documents;

import com.velvador.minfo.domain.Domain;

public class DocumentItem extends Domain {
	
	String title ;
	String filePath ;
	long dateAdded ;
	
	public long getDateAdded() {
		return dateAdded;
	}
	
	public String getFilePath() {
		return filePath;
	}
	public void setSize(long size) {}
	public void setDateAdded(long dateAdded) {
		// For example, 1234567890 becomes 1234567890000, while a 13-digit value is kept unchanged;
		// a negative value counts its minus sign as a digit.
		this.dateAdded = String.valueOf(dateAdded).length() == 10 ? dateAdded * 1000 : dateAdded; // 10位为秒级时间戳, 转为毫秒
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setMimeType(String mimeType) {}
}
