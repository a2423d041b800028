/*
 * Downloads the images of the home news list (bit 1) or the home notice list (bit 2) on a
 * background thread. Under homenewsLock, the thread marks each item that has an http image address
 * and a state other than 1 as state 3 and collects it. It then releases the lock and downloads
 * each collected image into savePath. Back under the lock, it records the file and sets the state
 * to 1 if the image loads, or 2 if it does not. Finally it saves the list through DbInterface,
 * clears its bit and posts MY_MESSAGE_DOWNLOADIMG to MyHandler.
 */
package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MyHandler;
import com.ralvitec.packet.DbInterface.DbHomenews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Background download of the home news and home notice images. Bit 0 of the task status marks the
 * news task and bit 1 the notice task while they run.
 */
public class DownloadImgTask extends Thread
{
	/**
	 * Both threads share this value. It is read and changed only through the synchronized methods,
	 * so clearing one bit never loses the other. Example: with both tasks running it is 3, and
	 * when news finishes 3 & ~1 gives 2.
	 */
	private static int taskStatus = 0;
	/**
	 * The value 1 or 2 selects the list, the file prefix and the save method.
	 */
	private int taskBit;

	private DownloadImgTask(int taskBit)
	{
		this.taskBit = taskBit;
	}

	public static synchronized int atomicGetTaskstatus()
	{
		return taskStatus;
	}

	private static synchronized void atomicSetTaskBit(int bit, boolean running)
	{
		taskStatus = running ? (taskStatus | bit) : (taskStatus & ~bit);
	}

	public static void startDownloadHomenewsTask()
	{
		// The bit is set before the thread starts, so atomicGetTaskstatus reports the task as
		// running as soon as this method returns.
		atomicSetTaskBit(1, true);
		new DownloadImgTask(1).start();
	}

	public static void startDownloadHomenoticeTask()
	{
		atomicSetTaskBit(2, true);
		new DownloadImgTask(2).start();
	}

	// 加载已保存的图片, 0为成功
	public static int loadPic(DbHomenews homenews)
	{
		// Returns -1 if there is no file name or the file does not exist. Returns 0 only when
		// CommFuncs.loadImage gives a non-null bitmap, which is stored in bmp.
		if (homenews.saveImgFile == null || homenews.saveImgFile.length() == 0 || !new File(homenews.saveImgFile).exists())
			return -1;
		homenews.bmp = CommFuncs.loadImage(homenews.saveImgFile);
		return (homenews.bmp == null) ? -1 : 0;
	}

	@Override
	public void run()
	{
		try
		{
			ArrayList<DbHomenews> list = (taskBit == 1) ? Transaction.homenewsList : Transaction.homenoticeList;
			ArrayList<DbHomenews> pending = new ArrayList<DbHomenews>();
			// Selection happens under the write lock, and the downloads below run outside it, so
			// other lock users are not held during network I/O.
			Transaction.homenewsLock.writeLock().lock();
			for (DbHomenews homenews : list)
			{
				// The "http" prefix also matches https addresses. For the notice task, one fixed
				// image address is excluded and keeps its state.
				if (homenews.state != 1 && homenews.imgFile != null && homenews.imgFile.startsWith("http")
						&& !(taskBit == 2 && homenews.imgFile.equals("http://www.school-portal.example/images/default.jpg")))
				{
					homenews.state = 3;
					pending.add(homenews);
				}
			}
			Transaction.homenewsLock.writeLock().unlock();

			for (DbHomenews homenews : pending)
			{
				String name = JlhsApp.savePath + (taskBit == 1 ? "homenews_" : "homenotice_") + homenews.newsID + ".img";
				boolean ok = download(homenews.imgFile, name);
				Transaction.homenewsLock.writeLock().lock();
				homenews.saveImgFile = name;
				// The file name is recorded even on failure. The state becomes 1 only if both the
				// download and the load succeed.
				homenews.state = (ok && loadPic(homenews) == 0) ? 1 : 2;
				Transaction.homenewsLock.writeLock().unlock();
			}

			// The list is saved once, after all items, whatever their results.
			if (taskBit == 1)
				DbInterface.saveDbhomenews();
			else
				DbInterface.saveDbhomenotice();
		}
		finally
		{
			// The bit is cleared even if run throws, so the status does not stay set.
			atomicSetTaskBit(taskBit, false);
		}
		// Posted after the bit is cleared, so a handler that checks atomicGetTaskstatus sees this
		// task as finished.
		MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_DOWNLOADIMG, null);
	}

	private static boolean download(String url, String fileName)
	{
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status other than 200 counts as a failed download.
			if (conn.getResponseCode() != 200)
				return false;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(fileName);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.close();
			in.close();
			return true;
		}
		catch (Exception e)
		{
			// Any exception gives false, and run then records state 2 for the item.
			return false;
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}
	}
}
