package com.ralvitec.packet;

import android.graphics.Bitmap;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the home news and home notice data. The inner classes are non-static, so the static
 * methods create a throwaway DbInterface to construct them.
 */
public class DbInterface
{
	public class DbHomenews
	{
		public long newsID = 0;					//消息ID
		public String imgFile = "";				//图片URL
		public String title = "";				//标题
		public String content = "";				//内容
		public String url = "";					//WEB CONTENT
		public String createTime = "";			//创建时间
		
		public String saveImgFile = "";			//保存的本地文件名
		public int state = 0;//0未下载，1为下载完成，2为下载失败，3为正在下载
		public Bitmap bmp = null;
		public int existState = 0;			//用于清除不存在的消息，0为不存在，1为存在
	}
	
	public class DbNotice
	{
		public long noticeID = 0;
		public long sendUserID = 0;
		public String sendUserName = "";
		public int noticeType = 0;
		public String noticeTypeName = "";
		public int transaction = 0;
		public long userID = 0;
		public String userName = "";
		public int clientType = 0;
		public int state = 0;
		public String title = "";
		public String sendTime = "";
		public String readTime = "";
		public String content = "";
	}
	
	/**
	 * Removes every entry whose existState is 0 and deletes its saved image. It then trims the
	 * list to its 5 newest entries. Each pass takes the lock, removes one entry, and deletes that
	 * file only after releasing the lock. The loop ends on the first pass that finds nothing to
	 * remove.
	 */
	public static void clearNotExistDbhomenews()
	{
		while(true)
		{
			int bFind = 0;
			String file = null;
			Transaction.homenewsLock.writeLock().lock();
			for(int nLoop = 0;nLoop < Transaction.homenewsList.size();nLoop++)
			{
				DbHomenews homenews = Transaction.homenewsList.get(nLoop);
				if(homenews.existState == 0)
				{
					file = homenews.saveImgFile;
					Transaction.homenewsList.remove(nLoop);
					bFind = 1;
					break;
				}
			}
			Transaction.homenewsLock.writeLock().unlock();
			if(bFind == 0)
			{
				Transaction.homenewsLock.writeLock().lock();
				// The list is kept newest-first, so taking from the tail drops the oldest items.
				// For example, with 8 entries the last 3 are removed along with their image files.
				while(Transaction.homenewsList.size() > 5)
				{
					int delno = Transaction.homenewsList.size() - 1;
					DbHomenews homenews = Transaction.homenewsList.get(delno);
					if(homenews.saveImgFile != null)
					{
						DbInterface.deleteFile(homenews.saveImgFile);
					}
					Transaction.homenewsList.remove(delno);
				}
				Transaction.homenewsLock.writeLock().unlock();
				break;
			}
			if(file != null)
			{
				DbInterface.deleteFile(file);
			}
		}
	}
	
	/**
	 * Rebuilds homenewsList from JlhsHomenews.cfg. A missing file throws IOException, which is
	 * only printed, so the list stays as it was.
	 */
	public static void readHomenews()
	{
		BufferedReader reader = null;
		File file = new File(JlhsApp.savePath + "JlhsHomenews.cfg");
		StringBuilder buf = new StringBuilder(4096);
		String str = null;
		ArrayList<MyXml.MyXmlElement> xmldb = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		try 
		{
			reader = new BufferedReader(new FileReader(file));
			while((str = reader.readLine()) != null) 
			{
				// readLine drops line breaks, so multi-line content is joined without separators
				// before parsing.
				buf.append(str);
			}
			reader.close();
			reader = null;

			if(buf.toString().length() > 0)
			{
				if(MyXml.parseMyXmlUtf(buf.toString().getBytes(), xmldb) == 0)
				{
					for(int xmlloop = 0;xmlloop < xmldb.size();xmlloop++)
					{
						MyXml.MyXmlElement Root = xmldb.get(xmlloop);
						if(Root.name.str.equals("Homenews") && Root.childList != null)
						{
							Transaction.homenewsLock.writeLock().lock();
							for(int nLoop = 0;nLoop < Root.childList.size();nLoop++)
							{
								MyXml.MyXmlElement line = Root.childList.get(nLoop);
								if(line.name.str.equals("line") && line.childList != null)
								{
									DbHomenews homenews = di.new DbHomenews();
									int colnum = 0;
									for(int icol = 0;icol < line.childList.size();icol++)
									{
										MyXml.MyXmlElement column = line.childList.get(icol);
										if(column.name.str.equals("column"))
										{
											// Columns are matched by position among the <column>
											// children, in the same order saveDbhomenotice writes
											// them. Other child tags do not advance colnum.
											if(colnum == 0)
											{
												// Parsing through double accepts values written as
												// "12" or "12.0". Any fraction is cut off by the
												// cast.
												homenews.newsID = (long)Double.parseDouble(column.value.str);
											}
											else if(colnum == 1)
											{
												homenews.imgFile = column.value.str;
											}
											else if(colnum == 2)
											{
												homenews.title = column.value.str;
											}
											else if(colnum == 3)
											{
												homenews.content = column.value.str;
											}
											else if(colnum == 4)
											{
												homenews.url = column.value.str;
												// Every loaded URL ends up carrying clientType=2. It
												// is appended with '&', which assumes the URL
												// already has a query string.
												if(homenews.url.indexOf("clientType=2") == -1)
												{
													homenews.url += "&clientType=2";
												}
											}
											else if(colnum == 5)
											{
												homenews.createTime = column.value.str;
											}
											else if(colnum == 6)
											{
												homenews.saveImgFile = column.value.str;
											}
											else if(colnum == 7)
											{
												homenews.state = (int)Double.parseDouble(column.value.str);
											}
											colnum++;
										}
									}
									// Entries saved as downloaded (1) or downloading (3) get their
									// image reloaded from disk. If that fails, state goes back to
									// 0 so checkDownloaddHomenews will fetch the image again.
									if(homenews.state == 3 || homenews.state == 1)
									{
										int ret = DownloadImgTask.loadPic(homenews);
										if(ret != 0 || homenews.bmp == null)
										{
											homenews.state = 0;
										}
									}
									// hashHomenews is keyed by newsID, so an ID already loaded is
									// skipped and the first copy stays.
									if(Transaction.hashHomenews.get(homenews.newsID) == null)
									{
										addHomeNews(Transaction.homenewsList, homenews);
										Transaction.hashHomenews.put(homenews.newsID, homenews);
									}
								}
							}
							Transaction.homenewsLock.writeLock().unlock();
						}
					}
				}
				MyXml.freeMyXml(xmldb);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}
	}
	
	/**
	 * Starts the home news download task when any entry is not yet downloaded. It does not start
	 * one if bit 1 of the task status shows that task already running.
	 */
	public static void checkDownloaddHomenews()
	{
		int needdown = 0;	//0为不需要下载,1为需要下载
		
		Transaction.homenewsLock.writeLock().lock();
		for(int nLoop = 0;nLoop < Transaction.homenewsList.size();nLoop++)
		{
			DbHomenews homenews = Transaction.homenewsList.get(nLoop);
			if(homenews.state != 1)
			{
				needdown = 1;
				break;
			}
		}
		Transaction.homenewsLock.writeLock().unlock();
		
		if(needdown == 1)
		{
			if((DownloadImgTask.atomicGetTaskstatus() & 1) == 0)
			{
				DownloadImgTask.startDownloadHomenewsTask();
			}
		}
	}
	
	/**
	 * Writes at most the first 20 notices, the same limit clearNotExistDbhomenotice trims to. The
	 * notice list is guarded by homenewsLock, not a lock of its own. Write errors are ignored.
	 */
	public static void saveDbhomenotice()
	{
		FileWriter fw = null;
		StringBuilder strfile = new StringBuilder(4096);
		int writeflag = 0;		//0为不需要写文件,1为写文件
		
		Transaction.homenewsLock.readLock().lock();
		strfile.append("<Homenotice>");
		for(int nLoop = 0;nLoop < Transaction.homenoticeList.size();nLoop++)
		{
			if(nLoop >= 20)
			{
				break;
			}
			DbHomenews homenews = Transaction.homenoticeList.get(nLoop);
			strfile.append("<line>");
			// Text columns go through utf8ToGbk, while newsID, createTime, saveImgFile and state
			// are written unconverted.
			strfile.append("<column>" + homenews.newsID + "</column>");
			strfile.append("<column>" + CommFuncs.utf8ToGbk(homenews.imgFile) + "</column>");
			strfile.append("<column>" + CommFuncs.utf8ToGbk(homenews.title) + "</column>");
			strfile.append("<column>" + CommFuncs.utf8ToGbk(homenews.content) + "</column>");
			strfile.append("<column>" + CommFuncs.utf8ToGbk(homenews.url) + "</column>");
			strfile.append("<column>" + homenews.createTime + "</column>");
			strfile.append("<column>" + ((homenews.saveImgFile == null) ? "" : homenews.saveImgFile) + "</column>");
			strfile.append("<column>" + homenews.state + "</column>");
			strfile.append("</line>");
			writeflag = 1;
		}
		strfile.append("</Homenotice>");
		Transaction.homenewsLock.readLock().unlock();
		
		try
		{
			fw = new FileWriter(JlhsApp.savePath + "JlhsHomenotice.cfg", false);
			// The file is always opened for overwrite. When the list is empty, nothing is written
			// and the file is left truncated to zero bytes.
			if(writeflag == 1)
			{
				fw.write(strfile.toString());
			}
			fw.close();
			fw = null;
		} 
		catch (IOException e)
		{
			
		}
		finally
		{
			if(fw != null)
			{
				try 
				{
					fw.close();
				} 
				catch (Exception e) 
				{
					
				}
			}
		}
	}
	
	public static void clearNotExistDbhomenotice()
	{
		while(true)
		{
			int bFind = 0;
			String file = null;
			Transaction.homenewsLock.writeLock().lock();
			for(int nLoop = 0;nLoop < Transaction.homenoticeList.size();nLoop++)
			{
				DbHomenews homenews = Transaction.homenoticeList.get(nLoop);
				if(homenews.existState == 0)
				{
					file = homenews.saveImgFile;
					Transaction.homenoticeList.remove(nLoop);
					bFind = 1;
					break;
				}
			}
			Transaction.homenewsLock.writeLock().unlock();
			if(bFind == 0)
			{
				Transaction.homenewsLock.writeLock().lock();
				// Notices keep up to 20 entries, where home news keeps 5.
				while(Transaction.homenoticeList.size() > 20)
				{
					int delno = Transaction.homenoticeList.size() - 1;
					DbHomenews homenews = Transaction.homenoticeList.get(delno);
					if(homenews.saveImgFile != null)
					{
						DbInterface.deleteFile(homenews.saveImgFile);
					}
					Transaction.homenoticeList.remove(delno);
				}
				Transaction.homenewsLock.writeLock().unlock();
				break;
			}
			if(file != null)
			{
				DbInterface.deleteFile(file);
			}
		}
	}
	
	public static void readHomenotice()
	{
		BufferedReader reader = null;
		File file = new File(JlhsApp.savePath + "JlhsHomenotice.cfg");
		StringBuilder buf = new StringBuilder(4096);
		String str = null;
		ArrayList<MyXml.MyXmlElement> xmldb = new ArrayList<MyXml.MyXmlElement>();
		DbInterface di = new DbInterface();
		try 
		{
			reader = new BufferedReader(new FileReader(file));
			while((str = reader.readLine()) != null) 
			{
				buf.append(str);
			}
			reader.close();
			reader = null;

			if(buf.toString().length() > 0)
			{
				if(MyXml.parseMyXmlUtf(buf.toString().getBytes(), xmldb) == 0)
				{
					for(int xmlloop = 0;xmlloop < xmldb.size();xmlloop++)
					{
						MyXml.MyXmlElement Root = xmldb.get(xmlloop);
						if(Root.name.str.equals("Homenotice") && Root.childList != null)
						{
							Transaction.homenewsLock.writeLock().lock();
							for(int nLoop = 0;nLoop < Root.childList.size();nLoop++)
							{
								MyXml.MyXmlElement line = Root.childList.get(nLoop);
								if(line.name.str.equals("line") && line.childList != null)
								{
									DbHomenews homenews = di.new DbHomenews();
									int colnum = 0;
									for(int icol = 0;icol < line.childList.size();icol++)
									{
										MyXml.MyXmlElement column = line.childList.get(icol);
										if(column.name.str.equals("column"))
										{
											if(colnum == 0)
											{
												homenews.newsID = (long)Double.parseDouble(column.value.str);
											}
											else if(colnum == 1)
											{
												homenews.imgFile = column.value.str;
											}
											else if(colnum == 2)
											{
												homenews.title = column.value.str;
											}
											else if(colnum == 3)
											{
												homenews.content = column.value.str;
											}
											else if(colnum == 4)
											{
												homenews.url = column.value.str;
												if(homenews.url.indexOf("clientType=2") == -1)
												{
													homenews.url += "&clientType=2";
												}
											}
											else if(colnum == 5)
											{
												homenews.createTime = column.value.str;
											}
											else if(colnum == 6)
											{
												homenews.saveImgFile = column.value.str;
											}
											else if(colnum == 7)
											{
												homenews.state = (int)Double.parseDouble(column.value.str);
											}
											colnum++;
										}
									}
									if(homenews.state == 3 || homenews.state == 1)
									{
										int ret = DownloadImgTask.loadPic(homenews);
										if(ret != 0 || homenews.bmp == null)
										{
											homenews.state = 0;
										}
									}
									if(Transaction.hashHomenotice.get(homenews.newsID) == null)
									{
										addHomeNews(Transaction.homenoticeList, homenews);
										Transaction.hashHomenotice.put(homenews.newsID, homenews);
									}
								}
							}
							Transaction.homenewsLock.writeLock().unlock();
						}
					}
				}
				MyXml.freeMyXml(xmldb);
			}
		} 
		catch (IOException e) 
		{
			
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					
				}
			}
		}
	}
	
	public static void checkDownloaddHomenotice()
	{
		int needdown = 0;	//0为不需要下载,1为需要下载
		
		Transaction.homenewsLock.writeLock().lock();
		for(int nLoop = 0;nLoop < Transaction.homenoticeList.size();nLoop++)
		{
			DbHomenews homenews = Transaction.homenoticeList.get(nLoop);
			// Entries still pointing at the fixed default image URL never trigger a download,
			// whatever their state.
			if(homenews.state != 1 && !homenews.imgFile.equals("http://www.school-portal.example/images/default.jpg"))
			{
				needdown = 1;
				break;
			}
		}
		Transaction.homenewsLock.writeLock().unlock();
		
		if(needdown == 1)
		{
			// Bit 2 of the task status marks the notice download task. Bit 1 is used for home
			// news.
			if((DownloadImgTask.atomicGetTaskstatus() & 2) == 0)
			{
				DownloadImgTask.startDownloadHomenoticeTask();
			}
		}
	}
	
	/**
	 * Inserts so the list stays in descending sendTime order by plain string comparison. This only
	 * sorts by time if every sendTime has the same fixed-width format. A new item goes after
	 * existing items with an equal sendTime.
	 */
	public static void addDbNotice(ArrayList<DbNotice> list, DbNotice notice)
	{
		int bfind = 0;
		for(int nLoop = 0;nLoop < list.size();nLoop++)
		{
			DbNotice sortNotice = list.get(nLoop);
			if(sortNotice.sendTime.compareTo(notice.sendTime) < 0)
			{
				list.add(nLoop, notice);
				bfind = 1;
				break;
			}
		}
		if(bfind == 0)
		{
			list.add(notice);
		}
	}
	
	/**
	 * Same ordering rule as addDbNotice, applied to createTime. The trimming in the clear methods
	 * relies on the newest item being at index 0.
	 */
	public static void addHomeNews(ArrayList<DbHomenews> newslist, DbHomenews news)
	{
		int bfind = 0;
		for(int nLoop = 0;nLoop < newslist.size();nLoop++)
		{
			DbHomenews sortHomenews = newslist.get(nLoop);
			if(sortHomenews.createTime.compareTo(news.createTime) < 0)
			{
				newslist.add(nLoop, news);
				bfind = 1;
				break;
			}
		}
		if(bfind == 0)
		{
			newslist.add(news);
		}
	}
	
	public static void addDbQuestionCard(ArrayList<DbQuestionCard> questionCardList, long questionCardID, int cardType, long questionPaperID, String questionPaperName, int pages, 
			String saveFile, long fileSize, String checkSum)
	{
		DbInterface di = new DbInterface();
		DbQuestionCard queCard = di.new DbQuestionCard();
		queCard.questionCardID = questionCardID;
		queCard.cardType = cardType;
		queCard.questionPaperID = questionPaperID;
		queCard.questionPaperName = questionPaperName;
		queCard.pages = pages;
		queCard.saveFile = saveFile;
		queCard.fileSize = fileSize;
		queCard.checkSum = checkSum;
		questionCardList.add(queCard);
	}
	
	/**
	 * Links each card to every homework with the same questionCardID and sets getQuestionCardState
	 * to 2. Homework without a matching card is left unchanged. Holds homeworkLock for the whole
	 * scan.
	 */
	public static void relationQuestionCardHomework(ArrayList<DbQuestionCard> questionCardList)
	{
		Transaction.homeworkLock.writeLock().lock();
		for(int nLoop = 0;nLoop < questionCardList.size();nLoop++)
		{
			DbQuestionCard queCard = questionCardList.get(nLoop);
			for(int hwLoop = 0;hwLoop < Transaction.homeworkList.size();hwLoop++)
			{
				DbHomework homework = Transaction.homeworkList.get(hwLoop);
				if(homework.questionCardID == queCard.questionCardID)
				{
					homework.questionCard = queCard;
					homework.getQuestionCardState = 2;
				}
			}
		}
		Transaction.homeworkLock.writeLock().unlock();
	}
	
	/**
	 * A card is attached to homework by questionCardID, not by list position.
	 */
	public class DbQuestionCard				//与DbHomework中的questionCardID绑定
	{
		public long questionCardID = 0;			//题卡ID
		public int cardType = 0;					//类型
		public long questionPaperID = 0;		//试卷ID
		public String questionPaperName = "";	//试卷名称
		public int pages = 0;						//题卡页数
		public String saveFile = "";			//保存本地文件路径名称
		public long fileSize = 0;				//文件大小
		public String checkSum = "";			//二进制数据校验值
		public ArrayList<DbQuestionCardPage> questionCardPageList = new ArrayList<DbQuestionCardPage>();
	}
}
