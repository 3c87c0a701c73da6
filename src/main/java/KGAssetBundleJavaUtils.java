/*
 * Reports the free and the total byte size of the filesystem that holds a given path, using StatFs
 * block counts multiplied by the block size. Both methods return -1 for a null or empty path and
 * choose the long getters on API 18 and above, falling back to the int getters on older systems.
 */
import android.os.Build;
import android.os.StatFs;

public class KGAssetBundleJavaUtils {
	/**
	 * 获取文件系统剩余容量大小
	 */
	public static long getFsAvailableSize(String path){
		if(path == null || path.length() == 0){
			return -1;
		}
		// 按路径获取文件系统信息
        StatFs statFs = new StatFs(path);
        // 获取block的大小
        long blockSize, availableBlocks;
        
      //4.3 以上
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
    		 // From API 18 the long getters are used, so large volumes are not limited by
    		 // int-sized block counts.
    		 blockSize = statFs.getBlockSizeLong();
    	     // 可使用的Block的数量
    	     availableBlocks = statFs.getAvailableBlocksLong();   
        }
        else
        {
        	 // These int values widen into the long locals, so the multiplication below is done in
        	 // 64 bits and cannot overflow int.
        	 blockSize = statFs.getBlockSize();
    	     // 可使用的Block的数量
    	     availableBlocks = statFs.getAvailableBlocks();
        }
       
        // 获取可用空闲存储总容量大小(byte) = Availble block * block size
        return availableBlocks * blockSize;
	}
	/**
	 * 获取文件系统所占用的总容量大小
	 */
	public static long getFsTotalSize(String path){
		if(path == null || path.length() == 0){
			return -1;
		}
		// 按路径获取文件系统信息
        StatFs statFs = new StatFs(path);
        // 获取block的大小
        long blockSize, blockCount;
        
      //4.3 以上
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
    		 blockSize = statFs.getBlockSizeLong();
    		 blockCount = statFs.getBlockCountLong();
    	     
        }
        else
        {
        	 blockSize = statFs.getBlockSize();
    		 blockCount = statFs.getBlockCount();
    	  
        }
       
        // 获取总容量大小(byte) = Block count * block size
        return blockCount * blockSize;
	}
}
