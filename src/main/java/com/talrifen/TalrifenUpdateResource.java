package com.talrifen;

import com.talrifen.util.Constant;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

/**
 * 업데이트 컨텐츠 파일 정보<br>
 *
 */
public class TalrifenUpdateResource {

	private TalrifenUpdateDevice updateDevice;
	private TalrifenUpdateItem updateItem;
	private TalrifenUpdateOS updateOS;
	
	private String type;
	private String file;
	private String targetPath;
	private String version;
	private boolean failpass = false;
	private boolean archived = false;
	private boolean theme = false;
	private boolean engine = false;
	private boolean image = false;
	private boolean font = false;
	private boolean type_resource = false;

	/**
	 * TalrifenUpdateDevice 자동 등록을 위한 protected 기본 생성자
	 * @param type 업데이트 컨텐츠 파일 타입
	 * @param file 업데이트 컨텐츠 파일명
	 * @param updateDevice 업데이트 컨텐츠의 부모 TalrifenDevice
	 */
	protected TalrifenUpdateResource(String type, String file, TalrifenUpdateDevice updateDevice) {
		this.updateDevice = updateDevice;
		this.updateOS = updateDevice.getUpdateOS();
		setType(type);
		setFile(file);
	}

	/**
	 * TalrifenUpdateOS 자동 등록을 위한 protected 기본 생성자
	 * @param type 업데이트 컨텐츠 파일 타입
	 * @param file 업데이트 컨텐츠 파일명
	 * @param updateOS 업데이트 컨텐츠의 부모 TalrifenUpdateOS
	 */
	protected TalrifenUpdateResource(String type, String file, TalrifenUpdateOS updateOS) {
		this.updateOS = updateOS;
		setType(type);
		setFile(file);
	}

	/**
	 * TalrifenUpdateResource 생성
	 * @param type 업데이트 컨텐츠 파일 타입
	 * @param file 업데이트 컨텐츠 파일명
	 * @param updateDevice 업데이트 컨텐츠의 부모 TalrifenDevice
	 * @return 생성된 TalrifenUpdateResource
	 */
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateDevice updateDevice) {
		TalrifenUpdateResource updateResource = new TalrifenUpdateResource(type, file, updateDevice);
		updateDevice.getUpdateResources().add(updateResource);
		return updateResource;
	}

	/**
	 * TalrifenUpdateResource 생성
	 * @param type 업데이트 컨텐츠 파일 타입
	 * @param file 업데이트 컨텐츠 파일명
	 * @param updateOS 업데이트 컨텐츠의 부모 TalrifenUpdateOS
	 * @return 생성된 TalrifenUpdateResource
	 */
	public static TalrifenUpdateResource newInstance(String type, String file, TalrifenUpdateOS updateOS) {
		TalrifenUpdateResource updateResource = new TalrifenUpdateResource(type, file, updateOS);
		updateOS.getUpdateResources().add(updateResource);
		return updateResource;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * 컨텐츠의 Type을 설정하고 Type에 따른 여부(engine, theme, image, type resource)를 설정합니다.
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
		
		if (this.type.compareToIgnoreCase(Constant.ENGINE) == 0) {
			this.engine = true;
		} else if (this.type.compareToIgnoreCase(Constant.THEME) == 0) {
			this.theme = true;
		} else if(this.type.compareToIgnoreCase(Constant.IMAGE) == 0) {
			this.image = true;
		} else if(this.type.compareToIgnoreCase(Constant.TYPE_RESOURCE) == 0) {
			this.type_resource = true;
		}
	}

	public String getFile() {
		return this.file;
	}

	public void setFile(String file) {
		this.file = file;

		String ext = null;
		int idx = this.file.lastIndexOf(".");
		if (idx > 0) {
			ext = this.file.substring(idx + 1);
		}

		if (ext != null && (ext.equalsIgnoreCase("jar") || ext.equalsIgnoreCase("zip") || ext.equalsIgnoreCase("xzip")
				|| ext.equalsIgnoreCase("apk"))) {
			archived = true;
		}
	}

	public String getTargetPath() {
		return this.targetPath;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isFailpass() {
		return this.failpass;
	}

	public void setFailpass(boolean failpass) {
		this.failpass = failpass;
	}

	/**
	 * 업데이트 컨텐츠의 부모 TalrifenDevice를 반환합니다.
	 * @return 업데이트 컨텐츠의 부모 TalrifenDevice
	 */
	public TalrifenUpdateDevice getUpdateDevice() {
		return updateDevice;
	}

	/**
	 * 업데이트 컨텐츠의 부모 TalrifenUpdateItem를 반환합니다.
	 * @return 업데이트 컨텐츠의 부모 TalrifenUpdateItem
	 */
	public TalrifenUpdateItem getUpdateItem() {
		updateItem = updateOS.getUpdateItem();

		if (updateItem == null) {
			return null;
		}

		return updateItem;
	}

	/**
	 * 업데이트 컨텐츠의 부모 TalrifenUpdateOS 반환합니다.
	 * @return 업데이트 컨텐츠의 부모 TalrifenUpdateOS
	 */
	public TalrifenUpdateOS getUpdateOS() {
		return updateOS;
	}

	/**
	 * 업데이트 컨텐츠의 URL을 반환합니다.
	 * @return 업데이트 컨텐츠의 URL
	 */
	public String getURL() {
		TalrifenTypeDefinition typeDefinition = getUpdateItem() != null ? updateItem.getTypeDefinition() : null;
		if (typeDefinition == null) {
			return null;
		}

		String contentsUrl = TalrifenResourceManager.getInstance().getContentsURL();
		String returnUrl = updateOS.getURL();
		if (returnUrl == null || returnUrl.length() <= 0) {
			returnUrl = updateItem.getURL();
		}

		if (returnUrl == null || returnUrl.length() <= 0) {
			returnUrl = contentsUrl;
		}

		if (file != null) {
			returnUrl = TalrifenUtils.completePath(returnUrl, file);
		}

		if (returnUrl.equals(contentsUrl) == false && returnUrl.charAt(0) == '.') {
			returnUrl = TalrifenUtils.completePath(contentsUrl, returnUrl);
		}
		
		return returnUrl;
	}

	/**
	 * 업데이트 컨텐츠의 Archived 여부를 반환합니다.<br>
	 *   (.jar, .zip, .xzip, .apk)
	 * @return archived 여부
	 */
	public boolean isArchived() {
		return this.archived;
	}

	/**
	 * 업데이트 컨텐츠의 Theme 여부를 반환합니다.
	 * @return theme 여부
	 */
	public boolean isTheme() {
		return this.theme;
	}

	/**
	 * 업데이트 컨텐츠의 Engine 여부를 반환합니다.
	 * @return engine 여부
	 */
	public boolean isEngine() {
		return this.engine;
	}

	/**
	 * 업데이트 컨텐츠의 Image 여부를 반환합니다.
	 * @return image 여부
	 */
	public boolean isImage() {
		return this.image;
	}

	/**
	 * 업데이트 컨텐츠의 Font 여부를 반환합니다.
	 * @return font 여부
	 */
	public boolean isFont() {
		return this.font;
	}

	/**
	 * 업데이트 컨텐츠의 isTypeResource 여부를 반환합니다.
	 * @return type resource 여부
	 */
	public boolean isTypeResource() {
		return this.type_resource;
	}
	
	/**
	 * 업데이트 컨텐츠의 file 명에서 확장명을 제외한 filename를 반환합니다.
	 * @return filename
	 */
	public String getFilename(){
		return this.file.substring(0, this.file.indexOf("."));
	}


	protected void writeTo(OutputStreamWriter writer) throws IOException {
		String value;
		writer.write("\t\t\t\t\t<Resource type=\"" + (value = getType()) + "\"");
		if ((value = getFile()) != null) {
			writer.write(" file=\"" + value + "\"");
		}

		if ((value = getTargetPath()) != null) {
			writer.write(" targetpath=\"" + value + "\"");
		}
		if ((value = getVersion()) != null) {
			writer.write(" version=\"" + value + "\"");
		}
		if (isFailpass()) {
			writer.write(" failpass=\"true\"");
		} else {
			writer.write(" failpass=\"false\"");
		}
		writer.write("/>\n");
	}

	protected void print(String prefix, PrintStream out) {
		out.println(prefix + "--- TalrifenUpdateResource");
		out.println(prefix + "type = \"" + getType() + "\"");
		out.println(prefix + "filename = \"" + getFile() + "\"");
		out.println(prefix + "failpass = " + isFailpass());
		out.println(prefix + "archived = " + isArchived());
		out.println(prefix + "theme = " + isTheme());
		out.println(prefix + "engine = " + isEngine());
		out.println(prefix + "image = " + isImage());
		
		String value;
		if ((value = getTargetPath()) != null) {
			out.println(prefix + "targetPath = \"" + value + "\"");
		}
		if ((value = getVersion()) != null) {
			out.println(prefix + "version = \"" + value + "\"");
		}
		out.println(prefix + "URL = \"" + getURL() + "\"");
	}
}
