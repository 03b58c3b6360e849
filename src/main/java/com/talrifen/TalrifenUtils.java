package com.talrifen;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 *  유틸리티 클래스<br>
 *
 */
public final class TalrifenUtils {

	private TalrifenUtils() {
		super();
	}

	
	/**
	 * 두 URL를 연결합니다. (문법오류, 에러체크 등은 별도 수행하지 않습니다.)
	 * @param base base URL.
	 * @param part base URL에 추가될 URL.
	 * @return 연결된 URL.
	 */
	public static String completePath(String base, String part) {
		if (base == null || base.length() == 0) {
			base = part;
		} else {
			if ((base != null
					&& base.length() > 0
					&& base.charAt(base.length() - 1) == '/')
					||
					(part != null
					&& part.length() > 0
					&& part.charAt(0) == '/')) {
				if (part != null) {
					base += part;
				}
			} else if (part != null) {
				base += "/" + part;
			}
		}
		return base;
	}

	
	/**
	 * 디렉토리를 생성합니다.<br>
	 * 상위 디렉토리가 없는 경우 상위 디렉토리부터 생성합니다.<br>
	 * ex) pathname이 "/sdcard/test"일 경우 "/sdcard" -> "/sdcard/test"
	 *  사용자에게 쓰기권한을 부여하기 위해 권한을 변경합니다. (모든 사용자에게 읽기, 쓰기, 실행권한 부여) <br>
	 * @param pathname 디렉토리 명
	 */
	public static void createDirectory(String pathname) {
		createDirectory(pathname, true);
	}

	
	/**
	 * 디렉토리를 생성합니다.<br>
	 * 상위 디렉토리가 없는 경우 상위 디렉토리부터 생성합니다.<br>
	 * ex) pathname이 "/sdcard/test"일 경우 "/sdcard" -> "/sdcard/test"
	 * @param pathname 디렉토리 명
	 * @param write 쓰기권한 권한부여 여부
	 */
	public static void createDirectory(String pathname, boolean write) {
		createDirectory( new File(pathname), write );
	}


	/**
	 * 디렉토리를 생성합니다.<br>
	 * 상위 디렉토리가 없는 경우 상위 디렉토리부터 생성합니다.<br>
	 * ex) pathname이 "/sdcard/test"일 경우 "/sdcard" -> "/sdcard/test"
	 *  사용자에게 쓰기권한을 부여하기 위해 권한을 변경합니다. (모든 사용자에게 읽기, 쓰기, 실행권한 부여) <br>
	 * @param file 디렉토리 명
	 */
	public static void createDirectory(File file) {
		createDirectory(file, true);
	}

	
	/**
	 * 디렉토리를 생성합니다.<br>
	 *  사용자에게 쓰기권한을 부여하기 위해 권한을 변경합니다. (모든 사용자에게 읽기, 쓰기, 실행권한 부여) <br>
	 * @param file 디렉토리
	 * @param write 쓰기권한 권한부여 여부
	 */
	public static void createDirectory(File file, boolean write) {
	    
        File pfile = file.getParentFile();
        if (pfile != null && pfile.exists() == false) {
            createDirectory(pfile, write);
        }
		if (file.exists() == false) {
			file.mkdir();
			if(write){
				changeFilePermission(file, false);
			}
			
		}
	}
	

	/**
	 * file list 삭제.
	 * @param fileList 삭제할 file의 list
	 */
	public static void removeFile(List<String> fileList) {
		for (int i = 0; i < fileList.size(); i++) {
			removeFile( fileList.get(i) );
		}
	}

	/**
	 * file 삭제.
	 * @param filePath 삭제할 File의 이름
	 */
	public static void removeFile(String filePath) {
		File file = new File(filePath);
		removeFile( file );
	}


	/**
	 * File 삭제.
	 * @param file 삭제할 File
	 */
	public static void removeFile(File file) {
		if ( !file.exists() ) return;
		if ( file.isDirectory() ) {
			File[] files = file.listFiles();
			if(files == null) {
				return ;
			}
			for( int i=0; i < files.length; i++ ) {
				removeFile( files[i] );
			}
			file.delete();
		} else {
			file.delete();
		}
	}
	
	
	/**
	 * File module permission 수정 <br>
	 * Gingerbread(2.3) 버전 이상 부터 읽기,쓰기,실행권한 설정<br>
	 * 모든 사용자에게 읽기, 쓰기, 실행권한 부여<br>
	 * 하위 File까지 권한변경<br>
	 * @param filePath 권한을 변경할 File의 이름
	 */
	public static void changeFilePermission(String filePath) {
	    changeFilePermission(filePath, true);
	}

    /**
     * File module permission 수정 <br>
     * Gingerbread(2.3) 버전 이상 부터 읽기,쓰기,실행권한 설정<br>
     * 모든 사용자에게 읽기, 쓰기, 실행권한 부여<br>
     * @param filePath 권한을 변경할 File의 이름
     * @param traversal 하위 File 접근여부
     */
    public static void changeFilePermission(String filePath, boolean traversal) {
        File file = new File(filePath);
        changeFilePermission(file, traversal);
    }


	/**
	 * File module permission 수정 <br>
	 * Gingerbread(2.3) 버전 이상 부터 읽기,쓰기,실행권한 설정<br>
	 * 모든 사용자에게 읽기, 쓰기, 실행권한 부여<br>
	 * 하위 File까지 권한변경<br>
	 * @param file 권한을 변경할 File
	 */
	public static void changeFilePermission(File file) {
	    changeFilePermission(file, true);
	}
	
    /**
     * File module permission 수정 <br>
     * Gingerbread(2.3) 버전 이상 부터 읽기,쓰기,실행권한 설정<br>
     * 모든 사용자에게 읽기, 쓰기, 실행권한 부여<br>
     * @param file 권한을 변경할 File
     * @param traversal 하위 File 접근 여부
     */
	@SuppressLint("NewApi")
	public static void changeFilePermission(File file, boolean traversal) {
	    if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD ) {
    		if ( !file.exists() ) 
    			return;
    		file.setReadable(true, false);
    		file.setWritable(true, false);
    		file.setExecutable(true, false);
    		
    		//디렉토리인 경우에만 하위 파일 까지 접근 및 권한을 변경한다.
    		if(file.isDirectory()) {
    			file.setExecutable(true, false);
                if (traversal == true) {
        			File[] files = file.listFiles();
        			if(files == null) {
        				return ;
        			}
        			
        			for( int i=0; i < files.length; i++ ) {
        				changeFilePermission( files[i], traversal );
        			}
        		}
    		}
		} else {
		    if ( !file.exists() ) 
                return;
		    
            String cmd = null;
            if(file.isDirectory()) {
                cmd = "chmod -R a+rwx " + file.getPath();
            } else {
                cmd = "chmod a+rwx " + file.getPath();
            }
            
            Log.i("NEXACROEXTRA", "cmd=>"+cmd);
            
            try {
                Runtime runtime = Runtime.getRuntime();
                runtime.exec(cmd);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("NEXACROEXTRA", "TalrifenUtils.changeFileMode error.", e);
            }
		}
	}
	
	
	/**
	 * 버퍼 블럭 읽기를 버퍼 사이즈 만큼 읽기를 보장한다.
	 * @param in 
	 * @param buf	읽어올 버퍼
	 * @return buf 크기 만큼 읽은 size
	 * @throws IOException
	 */
	public static int read(InputStream in, byte[] buf) throws IOException {
		return read(in, buf, 0, buf.length);
	}
	
	/**
	 * 버퍼 블럭 읽기를 버퍼의 offset으로 부터 size 만큼 읽기를 보장한다.
	 * @param in	읽을 대상 입력 스트림 
	 * @param buf	읽어올 버퍼
	 * @param offset buf의 오프셋 부터 
	 * @param size	length를 읽어올 크기 
	 * @return buf 크기 만큼 읽은 size
	 * @throws IOException
	 */
	public static int read(InputStream in, byte[] buf, int offset, int size) throws IOException {
		int tsz = 0;
		int rsz = 0;
		
		while (tsz < size) { 
			rsz = in.read(buf, offset + tsz, (size - tsz));
			if (rsz < 0) {
				return tsz > 0 ? tsz : rsz;
			} else if (rsz == 0) {
				break;
			} else {
				tsz += rsz;
			}
		}
		
		return tsz;
	}
	
	
	/**
	 * 스트림 블럭 읽기를 사이즈 만큼 블럭 읽기를 보장한다.
	 * @param in 
	 * @param out
	 * @param length
	 * @return
	 * @throws IOException 
	 */
	public static int read(InputStream in, OutputStream out, int length) throws IOException {
		byte[] buf = new byte[8*1024];
		int tsz = 0;
		int rsz = 0;
		
		while (tsz < length) { 
			rsz = in.read(buf, 0, ((length - tsz) >= (8*1024) ? (8*1024) : (length - tsz)));
			if (rsz < 0) {
				return tsz > 0 ? tsz : rsz;
			} else if (rsz == 0) {
				break;
			} else {
				out.write(buf, 0, rsz);
				tsz += rsz;
			}
		}
		
		return tsz;
	}
	
	
	/**
	 * 버퍼 블럭 쓰기를 수행
	 * @param out 
	 * @param buf
	 * @throws IOException 
	 */
	public static void write(OutputStream out, byte[] buf) throws IOException {
		out.write(buf);
	}
	
	
	/**
	 * 버퍼 블럭 쓰기를 사이즈 만큼 쓰기 작업
	 * @param out 
	 * @param buf
	 * @param size
	 * @throws IOException 
	 */
	public static void write(OutputStream out, byte[] buf, int offset, int size) throws IOException {
		out.write(buf, offset, size);
	}

	
	/**
	 * 스트림에서 사이즈 만큼 읽어서, 스트림에 쓰기 작업
	 * @param out 
	 * @param in
	 * @param size
	 * @throws IOException 
	 */
	public static void write(OutputStream out, InputStream in, int size) throws IOException {
		read(in, out, size);
	}
	
}
