/*
 * Stores numbered byte records as separate files in a private app directory named "rms_" plus the
 * store name. Each record is a file named "r" plus its id, next to a "config" file.
 * openRecordStore must be called first: it binds the directory and loads the last modified time,
 * the record count and the list of record sizes from config. The record methods then change the
 * files and these in-memory values. closeRecordStore writes the values back to config, so changes
 * to the count and sizes persist only if the store is closed. Sizes are kept in the order records
 * were added and are looked up by id minus one.
 */
package com.tordedex.tv.sdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

class ShafaRecordStore {
	/**
	 * Set to -1 for a new store and to 0 for an existing one. Only getNextRecordID reads it.
	 */
	private int curId;
    private String recordName = "";
    private File mFile = null;
    /**
     * One entry per record, in the order written. Config stores these entries after the count.
     */
    private Vector<Integer> size = new Vector<Integer>();
	private int recordNum = 0;
    private long lastModifiedTime = 0;

    private ShafaRecordStore() {
    }

    /**
     * 返回当前记录存储名称
     */
    public String getName() {
        return recordName;
    }

    /**
     * 未实现，始终返回 null
     */
    public static String[] listRecordStores() {
        return null;
    }

    /**
     * 删除一个RecordStore
     * @param recordStoreName
     */
    public static void deleteRecordStore(String recordStoreName) {
        // getDir returns the store's directory. Every file in it, records and config alike, is
        // deleted before the directory itself.
        File file=TVSDKClient.rmsActivity.getDir("rms_"+recordStoreName,Context.MODE_PRIVATE);
        if (file.exists()) {
            String recordName[] = file.list();
            for (int i=0; i < recordName.length; i++) {
                File tempFile=new File(file,recordName[i]);
                tempFile.delete();
            }
            file.delete();
        }
    }

    /**
     * 返回下个将要被添加的记录ID
     */
    public int getNextRecordID() {
        int id = curId;
        id++;
        // With no records there is nothing to wrap, so curId + 1 is returned as is. Otherwise the
        // result wraps, e.g. curId 4 with recordNum 5 gives 0.
        return recordNum == 0 ? id : id % recordNum;
    }

    /**
     * 返回记录个数量
     */
    public int getNumRecords() {
        return recordNum;
    }

    public void closeRecordStore() {
        // Writes a long time, an int count, then one int per size entry, in the same order
        // openRecordStore reads them back. When the config file is missing, for example after
        // deleteRecordStore, nothing is written.
        File file_config = new File(mFile,"config");
        try {
            if (file_config.exists()) {
                FileOutputStream fos = new FileOutputStream(file_config);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeLong(this.lastModifiedTime);
                dos.writeInt(recordNum);
                for (int i=0; i<size.size(); i++) {
                    dos.writeInt(size.elementAt(i));
                }
                fos.write(bos.toByteArray());
                fos.close();
                bos.close();
            }
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
    }

    public void deleteRecord(int recordId) {
        // 删除指定的记录,方法是将其后的记录向前移动一格
        File file=new File(mFile,"r"+Integer.toString(recordId));
        file.delete();
        // Example: with recordNum 3, deleting id 1 removes r1, then renames r2 to r1 and r3 to r2,
        // so ids stay contiguous from 1.
        for (int i=recordId+1;i<=recordNum;i++) {
            File newFile=new File(mFile,"r"+Integer.toString(i-1)); //前移
            File file1=new File(mFile,"r"+Integer.toString(i));
            file1.renameTo(newFile);
        }
        // 移除规格: id k has size[k-1], as in getRecordSize; the adapter's id 0 has the first
        size.remove(Math.max(recordId - 1, 0));
        lastModifiedTime=System.currentTimeMillis();
        recordNum --;
    }

    /**
     * 添加给定的数据，返回记录数量
     * @param data
     * @param offset
     * @param numBytes
     * @param recordId
     */
    public int addRecord(byte data[], int offset, int numBytes,int recordId) {
        // 数组越界
        if(offset<0||offset>data.length||numBytes<0||numBytes>data.length) {
            throw new IndexOutOfBoundsException();
        }
        // The count rises only with a written record and its size entry.
        File file=new File(mFile,"r"+Integer.toString(recordId));
        try {
            // createNewFile leaves an existing file alone, and the stream then truncates it.
            // Adding to an id that already has a file therefore replaces its bytes.
            file.createNewFile();
            FileOutputStream os=new FileOutputStream(file);
            os.write(data, offset, numBytes);
            os.close();
            recordNum += 1;
            // The size is appended to the end of the list regardless of recordId. getRecordSize(k)
            // reads entry k-1, so the two agree when records are added with ids 1, 2, 3 in that
            // order.
            size.add(new Integer(numBytes));
            lastModifiedTime=System.currentTimeMillis();
        }
        catch(IOException e) {
            Log.e("addRecord", e.toString());
        }
        return recordNum;
    }

    /**
     * 通过id取得一条记录为byte数组
     * @param recordId
     */
    public byte[] getRecord(int recordId) {
        byte b[]=null;
        File file=new File(mFile,"r"+Integer.toString(recordId));
        if (file.exists()) {
            try {
                FileInputStream is=new FileInputStream(file);
                // The array is sized from available() and filled by one read call. The result is
                // null when the file does not exist.
                int len=is.available();
                b=new byte[len];
                is.read(b);
                is.close();
            }
            catch (FileNotFoundException e) {
                Log.e("getRecord", e.toString());
            }
            catch (IOException e) {
                Log.e("getRecord", e.toString());
            }
        }
        return b;
    }

    /**
     * 将指定的记录的数据复制到给定的缓存,从给定的偏移开始
     * @param recordId
     * @param buffer
     * @param offset
     */
    public int getRecord(int recordId, byte[] buffer, int offset) {
        int i=0;
        // Only ids 1 to recordNum are read; other ids, or a missing file, return 0. Otherwise the
        // result is the count from read, at most buffer.length - offset, or -1 for an empty file.
        if (recordId>=1&&recordId<=recordNum) {
            File file=new File(mFile,"r"+Integer.toString(recordId));
            if (file.exists()) {
                try {
                    FileInputStream is=new FileInputStream(file);
                    int len=buffer.length-offset;
                    i=is.read(buffer,offset,len);
                    is.close();
                }
                catch (FileNotFoundException e) {
                    Log.e("getRecord", e.toString());
                }
                catch (IOException e) {
                    Log.e("getRecord", e.toString());
                }
            }
        }
        return i;
    }
    /**
     * 得到指定记录的大小
     * @param recordId
     */
	public int getRecordSize(int recordId) {
		// Ids outside 1 to the number of size entries give 0. Id 1 reads entry 0.
		int len = size.size();
		if(recordId < 1 || recordId > len) {
			return 0;
		}
		return size.elementAt(recordId - 1);
	}

    /**
     * 返回这个recordstore中所用的数据大小
     */
    public int getSize() {
        // Sums every size entry from the in-memory list, not from the files. For example, sizes 6
        // and 10 give 16.
        int totalSize = 0;
        if (size == null) {
        	throw new NullPointerException();

        }
        int len = size.size();
        for(int i=0; i<len; i++){
        	totalSize = totalSize + size.elementAt(i);
        }
        return totalSize;
    }
    /**
     * 覆盖已存在的记录
     */

    public void setRecord(int recordId, byte newData[], int offset, int numBytes) {
        // 数组越界
        if(offset<0||offset>newData.length||numBytes<0||numBytes>newData.length) {
            throw new IndexOutOfBoundsException();
        }
        // Only an existing record file is overwritten. A missing file raises
        // FileNotFoundException, which the catch below prints, so the call then changes nothing.
        File file=new File(mFile,"r"+Integer.toString(recordId));
        try {
            if (file.exists()) {
                FileOutputStream os = new FileOutputStream(file);
                os.write(newData, offset, numBytes);
                os.close();
                System.out.println("numBytes:"+numBytes+"|"+recordId);
                // Under the id-minus-one rule, id 0 has no size entry, so no size is updated for
                // it.
                if(recordId>0){
                    size.set(recordId-1,new Integer(numBytes));
                }
                lastModifiedTime=System.currentTimeMillis();
            }
            else {
                throw new FileNotFoundException();
            }
        }
        catch(IOException e) {
        	e.printStackTrace();
        }
    }


    public static ShafaRecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) {
    	ShafaRecordStore record = new ShafaRecordStore();
        record.mFile = TVSDKClient.rmsActivity.getDir("rms_"+recordStoreName,Context.MODE_PRIVATE);
        String[] files = record.mFile.list();
        // An empty directory means a new store. With createIfNecessary, a config is written with
        // the time, count 0 and a trailing 0; the reader never reaches that trailing 0 because it
        // reads only count entries. Without createIfNecessary, the empty directory is deleted and
        // a NullPointerException signals that the store does not exist.
        int len = files.length;
        if(len == 0) {
        	if(createIfNecessary){
        		File file=new File(record.mFile,"config");
        		record.recordName = recordStoreName;
        		record.recordNum = 0;
        		record.curId = -1;
        		record.lastModifiedTime = System.currentTimeMillis();
        		try {
                    file.createNewFile();
                    FileOutputStream os=new FileOutputStream(file);
                    ByteArrayOutputStream bout=new ByteArrayOutputStream();
                    DataOutputStream dout=new DataOutputStream(bout);
                    dout.writeLong(record.lastModifiedTime);
                    dout.writeInt(record.recordNum);
                    dout.writeInt(0);
                    os.write(bout.toByteArray());
                    os.close();
                    bout.close();
                }
                catch(IOException e) {
                	e.printStackTrace();
                }
        	}
        	else{
        		record.mFile.delete();
        		

        		Log.w("openRecordStore", "the RecordStore named"+ recordStoreName + "doesn't exist");
        		throw new NullPointerException();
        	}
        }
        else{
        	record.recordName = recordStoreName;
    		// An existing store takes its count and sizes from config. Without a config file it
    		// opens with count 0 and no sizes, even if record files are present.
    		record.curId = 0;
    		File file_config = new File(record.mFile,"config");
    		if (file_config.exists()) {
        	    try {
        	    	FileInputStream fis = new FileInputStream(file_config);
        	    	byte data[] = new byte[fis.available()];
        	    	fis.read(data);
                    fis.close();
                    ByteArrayInputStream bout=new ByteArrayInputStream(data);
                    DataInputStream dis=new DataInputStream(bout);
                    record.lastModifiedTime = dis.readLong();
                    record.recordNum = dis.readInt();
                    // Reads exactly recordNum size ints; a count of 2 reads two sizes. A shorter
                    // file ends in EOFException, which is logged, and the entries read so far are
                    // kept.
                    for(int i=0;i<record.recordNum;i++){
                    	int size = dis.readInt();
                    	record.size.addElement(new Integer(size));
                    }
                    bout.close();
                }
                catch (FileNotFoundException e) {
                    Log.e("OpenRecordStore", e.toString());
                }
                catch (IOException e) {
                    Log.e("OpenRecordStore", e.toString());
                }
            }
        }
        return record;
    }
}
