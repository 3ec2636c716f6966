package com.tornebex.kolonglimmer.util;

import android.os.Environment;
import android.os.Process;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.IllegalFormatException;

/**
 * Log 유틸 Class
 */
public class LogX {

  public static final int   VERBOSE = 2;
  public static final int     DEBUG = 3;
  public static final int      INFO = 4;
  public static final int      WARN = 5;
  public static final int     ERROR = 6;
  public static final int    ASSERT = 7;

	// 디버깅 플래그 : true(디버깅 ON), false(디버깅 OFF)
	private static boolean m_bDebug = true;
  
  /**
   * When m_isOpenFileFirstOnly is false, every write reopens the file in append mode and then
   * closes it.
   */
  private static boolean m_isFileWrite = true;
	private static boolean m_isOpenFileFirstOnly = false;
  private static boolean m_isLogCat    = true;
  /**
   * Captured once. It goes into the file name and into every line header.
   */
  private static int m_pid = Process.myPid();
  
  private static SimpleDateFormat logFileNameSDF = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS");
  private static String log_filename;
  
  private static FileOutputStream m_fos;
  
  static {
    // Runs once, on first use of LogX, so the file name stays fixed for the life of the process,
    // e.g. "log_<yyyyMMdd_HHmmss.SSS>_[1234].log".
    String sdcard_root = Environment.getExternalStorageDirectory().getPath();
    // TODO : 적절한 경로를 설정 필요함
    log_filename = sdcard_root + "/com.tornebex.kolonglimmer/log_" + logFileNameSDF.format(new Date()) + "_[" + m_pid + "]" + ".log";
    // 폴더 생성
    File logFolder = new File(sdcard_root + "/com.tornebex.kolonglimmer");
    // The result of mkdirs is not checked. If the folder is missing, each write throws
    // FileNotFoundException, which the logging methods catch.
    if (!logFolder.exists())
      logFolder.mkdirs();
    
    // Only in this mode is one stream kept open for every write.
    if (m_isOpenFileFirstOnly) {
      try {
        m_fos = new FileOutputStream(log_filename);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
  }
  
  private static final char DELIMETER = ' ';
  
  private static String getCurrentTime () {
    long time = System.currentTimeMillis();
    // Milliseconds are zero-padded to three digits, e.g. 7 ms gives ".007".
    return DateFormat.format("MM.dd kk:mm:ss", time) + "." + String.format("%03d", time % 1000);
  }
  
  public static void setDebug (boolean bflag) {
    m_bDebug = bflag;
  }
  /**
   * 태그의 로그 레벨 출력 가능 여부 확인
   * @param strTag
   * @param level	VERBOSE, DEBUG, ERROR, INFO, WARN, ASSERT
   * @return 출력 가능 여부
   */
  public static boolean isLoggable (String strTag, int level) {
    // Separate from m_bDebug. The logging methods never consult it.
    return Log.isLoggable(strTag, level);
  }
  
  /**
   * 변수 Argument가 추가된 Debug 로그 출력 함수
   * @param strTag	태그 이름
   * @param strMsg	디버그 출력 메시지
   * @param args	가변 Argument
   */
  public static void d(String strTag, String strMsg, Object... args) {
  	// Turning debug off stops both logcat and file output.
  	if (!m_bDebug)	return;
  	try {
      String s = null;
    	if (strMsg != null) {
  			// The message is formatted only when arguments are given, so a literal '%' with no
  			// arguments is logged as written.
  			if (args.length > 0)
  				s = String.format(strMsg, args);
  			else
  				s = strMsg;
    	} else {
  			s = "(null)";
    	}
    	
      if (m_isLogCat)		Log.d(strTag, s);
      if (m_isFileWrite) {
        // The line looks like "MM.dd kk:mm:ss.SSS pid tid D - tag message".
        String log = genHeader ("D", strTag) + DELIMETER + s;
        writeLog (log + "\n");
      }
  	} catch (IllegalFormatException e) {
  		e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  private static String genHeader (String level, String strTag) {
    return getCurrentTime() + DELIMETER + m_pid + DELIMETER + Process.myTid() + DELIMETER + level + " - " + strTag;
  }
  /**
   * 변수 Argument가 추가된 Information 로그 출력 함수
   * @param strTag	태그 이름
   * @param strMsg	디버그 출력 메시지
   * @param args	가변 Argument
   */
  public static void i(String strTag, String strMsg, Object... args) {
  	if (!m_bDebug)	return;
  	try {
      String s = null;
    	if (strMsg != null) {
  			if (args.length > 0)
  				s = String.format(strMsg, args);
  			else
  				s = strMsg;
    	} else {
  			s = "(null)";
    	}
    	
      if (m_isLogCat)		Log.i(strTag, s);
      if (m_isFileWrite) {
        String log = genHeader ("I", strTag) + DELIMETER + s;
        writeLog (log + "\n");
      }
  	} catch (IllegalFormatException e) {
  		e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 변수 Argument가 추가된 ERROR 로그 출력 함수
   * @param strTag	태그 이름
   * @param strMsg	디버그 출력 메시지
   * @param args	가변 Argument
   */
  public static void e(String strTag, String strMsg, Object... args) {
  	if (!m_bDebug)	return;
  	try {
      String s = null;
    	if (strMsg != null) {
  			if (args.length > 0)
  				s = String.format(strMsg, args);
  			else
  				s = strMsg;
    	} else {
  			s = "(null)";
    	}
    	
      if (m_isLogCat)		Log.e(strTag, s);
      if (m_isFileWrite) {
        String log = genHeader ("E", strTag) + DELIMETER + s;
        writeLog (log + "\n");
      }
  	} catch (IllegalFormatException e) {
  		e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * ERROR 레벨에서 예외 및 발생 메소드 정보를 같이 출력
   * @param strTag	태그 이름
   * @param strMsg	후위에 Exception 출력을 위한 포멧 제어 인자가 붙음
   * @param thr	예외 Class
   */
  public static void e(String strTag, String strMsg, Throwable thr) {
  	if (!m_bDebug)	return;
  	// thr must not be null. The trace, with the exception's type, message and causes, is passed
  	// as a %s argument, so a '%' inside it is not interpreted, but strMsg itself is used as the
  	// format string.
  	String strStack = Log.getStackTraceString(thr);
  	e(strTag, strMsg + DELIMETER + "%s", strStack);
  }

  /**
   * 변수 Argument가 추가된 WARNING 로그 출력 함수
   * @param strTag	태그 이름
   * @param strMsg	디버그 출력 메시지
   * @param args	가변 Argument
   */
  public static void w(String strTag, String strMsg, Object... args) {
  	if (!m_bDebug)	return;
  	try {
      String s = null;
    	if (strMsg != null) {
  			if (args.length > 0)
  				s = String.format(strMsg, args);
  			else
  				s = strMsg;
    	} else {
  			s = "(null)";
    	}
    	
      if (m_isLogCat)		Log.w(strTag, s);
      if (m_isFileWrite) {
        String log = genHeader ("W", strTag) + DELIMETER + s;
        writeLog (log + "\n");
      }
  	} catch (IllegalFormatException e) {
  		e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 변수 Argument가 추가된 VERBOSE 로그 출력 함수
   * @param strTag	태그 이름
   * @param strMsg	디버그 출력 메시지
   * @param args	가변 Argument
   */
  public static void v(String strTag, String strMsg, Object... args) {
  	if (!m_bDebug)	return;
  	try {
      String s = null;
    	if (strMsg != null) {
  			if (args.length > 0)
  				s = String.format(strMsg, args);
  			else
  				s = strMsg;
    	} else {
  			s = "(null)";
    	}
    	
      if (m_isLogCat)		Log.v(strTag, s);
      if (m_isFileWrite) {
        String log = genHeader ("V", strTag) + DELIMETER + s;
        writeLog (log + "\n");
      }
  	} catch (IllegalFormatException e) {
  		e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * In reopen mode, locking on the shared file name string serializes threads, so their
   * open/write/close cycles do not interleave.
   */
  private static void writeLog (String log) throws IOException, FileNotFoundException {
    if (m_isOpenFileFirstOnly) {
      synchronized (m_fos) {
        m_fos.write(log.getBytes());
        m_fos.flush();
      }
    } else {
    	synchronized (log_filename) {
        // Append mode keeps the lines already written.
        m_fos = new FileOutputStream(log_filename, true);
        try {
          m_fos.write(log.getBytes());
          m_fos.flush();
        } finally {
          m_fos.close();
          m_fos = null;
        }
    	}
    }
  }
}
