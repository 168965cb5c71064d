/*
 * Clears old data folders from external storage: initDemoData builds paths to the trs and wjb
 * folders under the storage root and deletes each one that exists through FileHelper.deleteDir. A
 * private helper streams an InputStream into a target file in 4096-byte chunks, then closes both
 * streams.
 */
package com.calbedor.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 
 * <strong>Description : </strong>演示数据初始化帮助类<br>
 */
public class DemoDataHelper {

	/**
	 * <strong>Description : </strong>初始化演示数据<br>
	 */
	public static void initDemoData(Context _context)throws Exception{
		
		String sSdcardFile = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		//删除旧的trs文件夹
		
		String sOldDemodataPath = sSdcardFile + File.separator + "trs";
		CMyLog.i("###", "old path:"+sOldDemodataPath);
		// Each folder is checked on its own, so a missing trs folder does not stop the wjb folder
		// from being removed.
		if(FileHelper.fileExists(sOldDemodataPath)){
			File deleteFile = new File(sOldDemodataPath);
			FileHelper.deleteDir(deleteFile);
		}
		
		//删除旧的wjb文件夹
		String sOldDemoDataPath2 = sSdcardFile + File.separator + "wjb";
		if(FileHelper.fileExists(sOldDemoDataPath2)){
			File deleteOldFile = new File(sOldDemoDataPath2);
			FileHelper.deleteDir(deleteOldFile);
		}
	}

	/**
	 * <strong>Description : </strong>拷贝文件到SD卡<br>
	 * @param is 输入流
	 * @param _sTargetFilePath 目标路径（包含文件名）
	 */
	private static void copyDemoDataToSdcard(InputStream is,String _sTargetFilePath)throws Exception{
		//输出流
		FileOutputStream fos = null; 
		try {
			fos = new FileOutputStream(new File(_sTargetFilePath));
			//缓冲
			byte[] buf = new byte[4096];
			int len = -1;
			
			// read returns -1 at end of stream, which ends the loop; a 10000-byte stream is
			// written as 4096, 4096 and 1808 bytes.
			while ((len = is.read(buf, 0, buf.length)) > 0) {
				fos.write(buf, 0, len);
			}
			fos.flush(); 
		}catch(Exception e){
			throw new Exception("Throw exception in coping file"+e.getMessage(),e);
		}finally{

			try{
				if(fos != null){
					fos.close();
					fos = null;
				}
			}catch(Exception e){

			}
			
			try{
				if(is != null){
					is.close();
					is = null;
				}
			}catch(Exception e){

			}
		}
	}
	
}
