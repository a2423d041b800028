package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MyHandler;
import com.ralvitec.packet.DbInterface.DbCourse;
import com.ralvitec.packet.DbInterface.DbDll;
import com.ralvitec.packet.DbInterface.DbHomenews;
import com.ralvitec.packet.DbInterface.DbHomework;
import com.ralvitec.packet.DbInterface.DbNotice;
import com.ralvitec.packet.DbInterface.DbPermMenu;
import com.ralvitec.packet.DbInterface.DbQuestionPaper;
import com.ralvitec.packet.DbInterface.DbRoutePlan;
import com.ralvitec.packet.DbInterface.DbTermClassCourse;
import com.ralvitec.packet.MyXml.MyXmlElement;
import com.ralvitec.packet.MyXml.MyXmlElementAttr;
import com.ralvitec.packet.NetPacket.PacketTrans;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// Transaction processor.
//
// Holds the in-memory transaction list (the client's open request/response
// contexts), the cached system resources (user menus, class courses,
// route plans, notices, home news, homework...), and the build*/process*
// functions for the server commands.
public class Transaction
{
    public static ReadWriteLock transactionLock = new ReentrantReadWriteLock();
    public static ArrayList<Transaction> transactionList = new ArrayList<Transaction>();
    public static int sysTransactionID = 0;

    public static void clearSystemResource()
    {
    	menuList.clear();
    	mainMenuList.clear();
    	classCourseList.clear();
    	planList.clear();
    	dllList.clear();
    	noticeList.clear();
    	hashNotice.clear();
    	pushtagList.clear();
    	homenewsList.clear();
    	hashHomenews.clear();
    	homenoticeList.clear();
    	hashHomenotice.clear();
    	homeworkList.clear();
    	myquestionPaperList.clear();
    	homeworkCourseList.clear();
    	homeworkCourseList.clear();
    }

	public static int getTransactionID()
	{
		Transaction.transactionLock.writeLock().lock();
		Transaction.sysTransactionID++;
		int transactionID = Transaction.sysTransactionID;
		Transaction.transactionLock.writeLock().unlock();
		return transactionID;
	}

	public static DbPermMenu getMainMenu(long permMenuCode)
	{
		DbPermMenu menu;
		for (int i = 0; i < mainMenuList.size(); i++)
		{
			menu = mainMenuList.get(i);
			if (menu.permMenuCode == permMenuCode)
				return menu;
		}
		return null;
	}

	public static Transaction addTransaction(int transactionID, int transactionType, String command, String sendPacket)
	{
		Transaction trans = new Transaction();
		trans.transactionID = transactionID;
		trans.transactionType = transactionType;
		trans.command = command;
		trans.sendPacket = sendPacket;
		trans.isSended = 0;

		Transaction.transactionLock.writeLock().lock();
		Transaction.transactionList.add(trans);
		Transaction.transactionLock.writeLock().unlock();

		return trans;
	}

	public static Transaction addTransactionWithParam(int transactionID, int transactionType, String command, String sendPacket, Object param1, Object param2, Object param3, Object param4)
	{
		Transaction trans = new Transaction();
		trans.transactionID = transactionID;
		trans.transactionType = transactionType;
		trans.command = command;
		trans.sendPacket = sendPacket;
		trans.param1 = param1;
		trans.param2 = param2;
		trans.param3 = param3;
		trans.param4 = param4;
		trans.isSended = 0;

		Transaction.transactionLock.writeLock().lock();
		Transaction.transactionList.add(trans);
		Transaction.transactionLock.writeLock().unlock();

		return trans;
	}

	public static Transaction getTransaction(int transactionID)
	{
		Transaction trans;

		Transaction.transactionLock.readLock().lock();

		for (int i = 0; i < Transaction.transactionList.size(); i++)
		{
			trans = Transaction.transactionList.get(i);
			if(trans.transactionID == transactionID)
			{
				Transaction.transactionLock.readLock().unlock();
				return trans;
			}
		}

		Transaction.transactionLock.readLock().unlock();
		return null;
	}

	public static Transaction getSendTransaction()
	{
		Transaction.transactionLock.writeLock().lock();

		Transaction trans;
		for (int i = 0; i < Transaction.transactionList.size(); i++)
		{
			trans = Transaction.transactionList.get(i);
			if(trans.isSended == 0)
			{
				trans.isSended = 1;
				Transaction.transactionLock.writeLock().unlock();
				return trans;
			}
		}

		Transaction.transactionLock.writeLock().unlock();
		return null;
	}

	public static void delTransaction(long transactionID)
	{
		Transaction.transactionLock.writeLock().lock();
		for (int i = 0; i < Transaction.transactionList.size(); i++)
		{
			Transaction trans = Transaction.transactionList.get(i);
			if (trans.transactionID == transactionID)
			{
				Transaction.transactionList.remove(i);
				break;
			}
		}
		Transaction.transactionLock.writeLock().unlock();
	}

	public static void processNetTransaction(NetPacket packet)
	{
		Transaction trans = Transaction.getTransaction(((PacketTrans)packet.transHdr.additional).transID);
		if (trans != null)
		{
			if (trans.command.equals("FIRSTLOGIN"))
			{
				processFirstLoginTransaction(packet);
			}
			else if (trans.command.equals("GETPUSHTAG"))
			{
				processGetPushTagTransaction(packet);
				delTransaction(((PacketTrans)packet.transHdr.additional).transID);
			}
			else if (trans.command.equals("GETHOMENOTICE"))
			{
				processGetHomenoticeTransaction(packet);
			}
			else if (trans.command.equals("GETHOMENEWS"))
			{
				processGetHomenewsTransaction(packet);
			}
			else if (trans.command.equals("GETMYNOTICE"))
			{
				processGetMyNoticeTransaction(packet);
			}
			else if (trans.command.equals("GETMYNOTICERECORD"))
			{
				processGetMyNoticeRecordTransaction(packet);
			}
			else if (trans.command.equals("GETHOMEWORKQUESTIONCARDINFO"))
			{
				processGetHomeworkQuestionCardInfoTransaction(packet);
			}
			else if (trans.command.equals("GETHOMEWORKCOURSELIST"))
			{
				processGetHomeworkCourseListTransaction(packet);
			}
			else if (trans.command.equals("GETSTUDENTHOMEWORKLIST"))
			{
				processGetStudentHomeworkListTransaction(packet);
			}
			else if (trans.command.equals("GETSTUDENTHOMEWORKQUESTIONANSWERCARD"))
			{
				processGetStudentHomeworkQuestionAnswerCardTransaction(packet);
			}
			else if (trans.command.equals("COMMITHOMEWORKSUBMIT"))
			{
				processCommitHomeworkSubmitTransaction(packet);
			}
			else if (trans.command.equals("SETSTUDENTQUESTIONANSWERSTATE"))
			{
				processSetStudentQuestionAnswerStateTransaction(packet);
			}
			else if (trans.command.equals("GETHOMEWORKITEMCLASSTOTAL"))
			{
				processGetHomeworkItemClassTotalTransaction(packet);
			}
			else if (trans.command.equals("GETMYQUESTIONPAPERLIST"))
			{
				processGetMyQuestionPaperListTransaction(packet);
			}
			else if (trans.command.equals("GETQUESTIONPAPERQUESTIONANSWERCARD"))
			{
				processGetQuestionPaperQuestionAnswerCardTransaction(packet);
			}
			else if (trans.command.equals("UPLOADQUESTIONPAPERANSWER"))
			{
				processUploadQuestionPaperAnswerTransaction(packet);
			}
			else if (trans.command.equals("SETUPLOADQUESTIONPAPERANSWERSTATE"))
			{
				processSetUploadQuestionPaperAnswerStateTransaction(packet);
			}
			else if (trans.command.equals("GETASSIGNMENTHOMEWORKLIST"))
			{
				processGetAssignmentHomeworkTransaction(packet);
			}
			else if (trans.command.equals("GETQUESTIONPAPERITEM"))
			{
				processGetQuestionPaperItemTransaction(packet);
			}
			else if (trans.command.equals("GETASSIGNMENTHOMEWORKSUBMIT"))
			{
				processGetAssignmentHomeworkSubmitTransaction(packet);
			}
			else if (trans.command.equals("GETHOMEWORKQUESTIONANSWERCARD"))
			{
				processGetHomeworkQuestionAnswerCardTransaction(packet);
			}
			else
			{
				Transaction.delTransaction(((PacketTrans)packet.transHdr.additional).transID);
			}
		}//end if (trans
	}

	public int transactionID = 0;
	public int transactionType = 0;
	public String command = null;
	public String sendPacket = null;
	public int isSended = 0;
	public Object param1 = null;
	public Object param2 = null;
	public Object param3 = null;
	public Object param4 = null;
	public String reason = "";

	public static ArrayList<DbPermMenu> menuList = new ArrayList<DbPermMenu>();
	public static ArrayList<DbPermMenu> mainMenuList = new ArrayList<DbPermMenu>();
	public static ArrayList<DbTermClassCourse> classCourseList = new ArrayList<DbTermClassCourse>();
	public static ArrayList<DbRoutePlan> planList = new ArrayList<DbRoutePlan>();
	public static ArrayList<DbDll> dllList = new ArrayList<DbDll>();
	public static ReadWriteLock noticeLock = new ReentrantReadWriteLock();
	public static Hashtable<Long, DbNotice> hashNotice = new Hashtable<Long, DbNotice>();
    public static ArrayList<DbNotice> noticeList = new ArrayList<DbNotice>();
    public static ReadWriteLock pushtagLock = new ReentrantReadWriteLock();
    public static ArrayList<String> pushtagList = new ArrayList<String>();

    public static ReadWriteLock homenewsLock = new ReentrantReadWriteLock();
	public static ArrayList<DbHomenews> homenewsList = new ArrayList<DbHomenews>();
	public static Hashtable<Long, DbHomenews> hashHomenews = new Hashtable<Long, DbHomenews>();
	public static ArrayList<DbHomenews> homenoticeList = new ArrayList<DbHomenews>();
	public static Hashtable<Long, DbHomenews> hashHomenotice = new Hashtable<Long, DbHomenews>();
	
	public static ArrayList<DbHomework> homeworkList = new ArrayList<DbHomework>();
	public static ReadWriteLock homeworkLock = new ReentrantReadWriteLock();
	public static ArrayList<DbQuestionPaper> myquestionPaperList = new ArrayList<DbQuestionPaper>();
	public static ReadWriteLock myquestionPaperLock = new ReentrantReadWriteLock();
	
	public static ArrayList<DbHomework> correctHomeworkList = new ArrayList<DbHomework>();
	public static ReadWriteLock correctHomeworkLock = new ReentrantReadWriteLock();
	public static ArrayList<DbCourse> homeworkCourseList = new ArrayList<DbCourse>();
	public static ReadWriteLock homeworkCourseLock = new ReentrantReadWriteLock();

	// Queues the first-login SQL request for the user's menus and user types;
	// for a guest only clears the menu list and notifies the handler.
	public static int buildFirstLoginTransaction()
	{
		String body = "";
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "FIRSTLOGIN";
		
		if (NetInterface.userAccount.equals("guest"))
		{
			Transaction.menuList.clear();
			MyHandler.sendMessageTrans(103, null);
		}
		else
		{
			body = body + "<sql id=1>";
			body = body + "select a.menu_code, "
				+ "	a.parent_menu_code, "
				+ "	a.menu_seq, "
				+ "	b.menu_name, "
				+ "	b.url, "
				+ "	dbuser.fun_get_permmenuimgfile(a.menu_code, 2) as imgfile "
				+ "from dbuser.t_user_systemmenu a, "
				+ "	dbuser.t_perm_menu b, "
				+ "	dbuser.t_perm_menu_client c "
				+ "where a.system_code = 2 "
				+ "	and a.user_id = " + NetInterface.userID + " "
				+ "	and c.client_type = 2 "
				+ "	and a.menu_code = b.menu_code "
				+ "	and a.menu_code = c.menu_code ";
			body = body + "</sql>";
			body = body + "<sql id=2>";
			body = body + "select a.user_type from dbuser.t_user_type a where a.user_id = " + NetInterface.userID + " ";
			body = body + "</sql>";
			String sendPacket = "GET " + "MainServer" + " HTTP/1.1\r\n"
				+"ClientType: " + NetInterface.clientType + "\r\n"
				+"ClientVersion: " + NetInterface.clientVersion + "\r\n"
				+"Command: " + "SQL" + "\r\n"
				+"Trans: " + transactionID + "\r\n"
				+"ContentType: " + "HTML" + "\r\n"
				+"ContentLength: " + body.getBytes().length + "\r\n"
				+"\r\n";
			sendPacket += body;
			Transaction.addTransaction(transactionID, transactionType, command, sendPacket);
		}

		return 0;
	}

	public static void processFirstLoginTransaction(NetPacket packet)
	{
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0)
		{
			MyXmlElement root;
			MyXmlElement child;
			MyXmlElement element;
			MyXmlElementAttr attr;
			DbPermMenu menu;
			for (int i = 0; i < rootList.size(); i++)
			{
				root = rootList.get(i);
				if (root.name.str.equals("sqlres"))
				{
					attr = MyXml.getMyXmlElementAttr(root, "id");
					if (attr == null)
					{
						MyHandler.sendMessage(1);
						return;
					}
					else
					{
						if (attr.value.str.equals("1"))
						{
							if (root.childList != null)
							{
								Transaction.menuList.clear();
								for (int j = 0; j < root.childList.size(); j++)
								{
									element = root.childList.get(j);
									if (element.name.str.equals("line"))
									{
										if (element.childList != null)
										{
											menu = di.new DbPermMenu();
											Transaction.menuList.add(menu);
											int seq = 0;
											for (int k = 0; k < element.childList.size(); k++)
											{
												child = element.childList.get(k);
												if (child.name.str.equals("column"))
												{
													if (seq == 0)
														menu.permMenuCode = (long)Double.parseDouble(child.value.str);
													else if (seq == 1)
														menu.parentPermMenuCode = (long)Double.parseDouble(child.value.str);
													else if (seq == 2)
														menu.menuSeq = (int)Double.parseDouble(child.value.str);
													else if (seq == 3)
														menu.menuName = child.value.str;
													else if (seq == 4)
														menu.url = child.value.str;
													else if (seq == 5)
														menu.imgFile = child.value.str;
													seq++;
												}
											}//end for (int k
										}//end if (element.childList != null)
									}//end if (element.name.str.equals("line"))
								}//end for (int j
							}//end if (root.childList != null)
						}//end if (attr.value.str.equals("1"))
						else if (attr.value.str.equals("2"))
						{							
							if (root.childList != null)
							{
								for (int j = 0; j < root.childList.size(); j++)
								{
									element = root.childList.get(j);
									if (element.name.str.equals("line"))
									{
										if (element.childList != null)
										{
											int seq = 0;
											for (int k = 0; k < element.childList.size(); k++)
											{
												child = element.childList.get(k);
												if (child.name.str.equals("column"))
												{
													if (seq == 0)
													{
														int userType = (int) Double.parseDouble(child.value.str);
														if (NetInterface.hashUserType.get(userType) == null)
														{
															NetInterface.hashUserType.put(userType, userType);
														}
													}
													seq++;
												}
											}//end for (int k
										}//end if (element.childList != null)
									}//end if (element.name.str.equals("line"))
								}//end for (int j
							}//end if (root.childList != null)
						}//end if (attr.value.str.equals("2"))
					}//end if (attr == null)
				}//end if (root.name.str.equals("sqlres"))					
			}//end for (int i
		}//end if (ret == 0

        DbInterface.caculateDbPermMenu(menuList, mainMenuList);
		Transaction trans = Transaction.getTransaction(((PacketTrans)packet.transHdr.additional).transID);
		if (trans != null)
		{
			MyHandler.sendMessageTrans(102, trans);			
		}
		MyXml.freeMyXml(rootList);
	}

	public static int buildGetPushTagTransaction()
	{
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "GETPUSHTAG";

		pushtagList.clear();
		if (!NetInterface.userAccount.equals("guest"))
		{
	        StringBuilder builder = new StringBuilder(1024);
	        builder.append("GET MainServer HTTP/1.1\r\n");
	        builder.append("ClientType: " + NetInterface.clientType + "\r\n");
	        builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
	        builder.append("Command: " + command + "\r\n");
	        builder.append("Trans: " + transactionID + "\r\n");
	        builder.append("ContentType: " + "HTML" + "\r\n");
	        builder.append("ContentLength: " + "0" + "\r\n");
	        builder.append("\r\n");

			Transaction.addTransaction(transactionID, transactionType, command, builder.toString());
		}
        return 0;
	}
	
	public static void processGetPushTagTransaction(NetPacket packet)
	{
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		new DbInterface();
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0)
		{
			for (int i = 0; i < rootList.size(); i++)
			{
				MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("PUSHTAG"))
				{
					if (root.childList != null)
					{
						Transaction.pushtagLock.writeLock().lock();
						for (int j = 0; j < root.childList.size(); j++)
						{
							MyXmlElement element = root.childList.get(j);
							if (element.name.str.equals("line"))
							{
								if (element.childList != null)
								{
									int seq = 0;
									for (int k = 0; k < element.childList.size(); k++)
									{
										MyXmlElement child = element.childList.get(k);
										if (child.name.str.equals("column"))
										{
											if (seq == 0)
											{
												String tag = child.value.str;
												Transaction.pushtagList.add(tag);
											}
											seq++;
										}
									}//end for (int k

								}//end if (element.childList != null)
							}//end if (element.name.str.equals("line"))
						}//end for (int j
						Transaction.pushtagLock.writeLock().unlock();
					}//end if (root.childList != null)
				}//end if (root.name.str.equals("PUSHTAG"))
			}
		}//end if (ret == 0)
		
		MyXml.printfMyXml(msg, rootList);

        MyXml.freeMyXml(rootList);
        
        JlhsApp.setJpushTagAlias(NetInterface.userAccount, Transaction.pushtagList);
	}
	
	public static int buildGetMyNoticeRecordTransaction(int begRecord, int endRecord)
	{
		String body;
		int transactionID;
		int transactionType;
		String command;
		String sendPacket;
		boolean getIng;

		body = "";
		transactionID = Transaction.getTransactionID();
		transactionType = 1;
		command = "GETMYNOTICERECORD";
		getIng = false;

		if (!NetInterface.userAccount.equals("guest"))
		{
			// Skip the request while one is already pending
			Transaction.transactionLock.readLock().lock();
			for (int i = 0; i < Transaction.transactionList.size(); i++)
			{
				Transaction trans = Transaction.transactionList.get(i);
				if (trans.command.equals("GETMYNOTICERECORD"))
				{
					getIng = true;
					break;
				}
			}
			Transaction.transactionLock.readLock().unlock();
			if (!getIng)
			{
				body = body + "<sql id=1>";
				body = body + "select "
					+ "	b.notice_id, "
					+ "	a.user_id as senduserid, "
					+ "	dbuser.fun_get_username(a.user_id) as sendusername, "
					+ "	c.notice_type, "
					+ "	c.name, "
					+ "	c.transaction, "
					+ "	b.user_id, "
					+ "	dbuser.fun_get_username(b.user_id) as username, "
					+ "	b.client_type, "
					+ "	b.state, "
					+ "	a.title, "
					+ "	a.content, "
					+ "	to_char(nvl(b.send_time, sysdate), 'yyyy-mm-dd hh24:mi:ss'), "
					+ "	to_char(nvl(b.read_time, sysdate), 'yyyy-mm-dd hh24:mi:ss') "
					+ "from dbuser.t_notice a, "
					+ "	dbuser.t_notice_user b, "
					+ "	dbuser.t_notice_type c, "
					+ "	( "
					+ "	select * "
					+ "	from ( "
					+ "		select rownum as id, "
					+ "			aa.notice_id "
					+ "		from ( "
					+ "			select tnu.notice_id "
					+ "			from dbuser.t_notice_user tnu "
					+ "			where tnu.user_id = " + NetInterface.userID
					+ "				and tnu.client_type = 2 "
					+ "				and tnu.state < 90 "
					+ "				and tnu.should_notice_time <= sysdate "
					+ "			order by tnu.should_notice_time desc "
					+ "			) aa "
					+ "		) "
					+ "		where id between " + begRecord + " and " + endRecord
					+ " \t) d "
					+ "where a.notice_id = b.notice_id "
					+ "	and a.notice_id = d.notice_id "
					+ "	and a.notice_type = c.notice_type "
					+ "	and b.user_id = " + NetInterface.userID + " "
					+ "\tand b.client_type = 2 "
					+ "order by b.should_notice_time desc ";
				body = body + "</sql>";
				sendPacket = "GET " + "MainServer" + " HTTP/1.1\r\n"
					+"ClientType: " + NetInterface.clientType + "\r\n"
					+"ClientVersion: " + NetInterface.clientVersion + "\r\n"
					+"Command: " + "SQL" + "\r\n"
					+"Trans: " + transactionID + "\r\n"
					+"ContentType: " + "HTML" + "\r\n"
					+"ContentLength: " + body.getBytes().length + "\r\n"
					+"\r\n";
				sendPacket += body;
				Transaction.addTransaction(transactionID, transactionType, command, sendPacket);
			}//end if (!getIng)
		}//end if (!NetInterface.userAccount.equals("guest"))


		return 0;
	}

}
