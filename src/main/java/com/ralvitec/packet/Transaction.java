/*
 * Keeps a list of requests waiting for a reply from the main server, and static caches that the
 * replies fill: menus, notices, news, homework, question papers and courses. Each build method
 * takes a number from getTransactionID, writes a header block and a tag-delimited body, and
 * appends the request with isSended 0. getSendTransaction hands out the earliest unsent entry and
 * marks it sent. When a reply arrives, processNetTransaction finds the entry by its Trans number
 * and dispatches on the stored command string. The process methods parse the body with MyXml and
 * update the caches under their locks. Several of them then remove the entry with delTransaction
 * or post a message to MyHandler.
 */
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
import com.ralvitec.packet.DbInterface.DbQuestionCard;
import com.ralvitec.packet.DbInterface.DbQuestionCardItem;
import com.ralvitec.packet.DbInterface.DbQuestionCardLine;
import com.ralvitec.packet.DbInterface.DbQuestionCardSelect;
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

/**
 * Process-wide caches filled from server replies. Each list is paired with a hash keyed by record
 * ID, and the two must be changed together. noticeLock guards the notice pair. homenewsLock guards
 * both the homenews and the homenotice pairs.
 *
 * Tracks one outstanding request by transactionID. param1 carries whatever the request handler
 * needs once the response arrives.
 *
 * Builds outgoing command packets, keeps what is needed to match each reply by transaction ID, and
 * handles the replies. The fields are the per-transaction record; the static methods create,
 * resend and process the homework-submit command.
 *
 * Record of one request sent to the server and still waiting for its reply. transactionID is the
 * number sent in the Trans header, and param1 carries the data the reply handler needs. For
 * answer-card requests, that data is the list of question paper IDs.
 *
 * Builds the upload-answer and set-upload-state requests, and handles their responses. Each
 * request is queued with the question paper as param1 and the page number as param2, and the
 * response handlers read them back from those two fields.
 *
 * A pending request to the main server: its ID plus one context object. The static methods build
 * requests and handle the matching replies.
 *
 * Builds request packets for the main server and handles their replies. An instance pairs a
 * transaction ID with one caller-supplied object in param1.
 *
 * Builds the text requests for the server and hands them to the command queue. Every builder
 * follows the same shape: it skips the guest account, builds a tag-delimited body, then builds a
 * header block that names the command and transaction ID and gives the body's byte length.
 */
public class Transaction
{
    /**
     * Guards both transactionList and sysTransactionID. getTransactionID, addTransaction,
     * addTransactionWithParam, getSendTransaction and delTransaction take the write lock.
     * getTransaction and the pending scan in buildGetMyNoticeRecordTransaction take only the read
     * lock, so several readers can search the list while no writer holds it.
     */
    public static ReadWriteLock transactionLock = new ReentrantReadWriteLock();
    /**
     * Holds pending requests in the order they were queued. Entries stay here after
     * getSendTransaction hands them out, because the reply handler must still find the entry by ID
     * to get its command and params. An entry leaves only through delTransaction.
     */
    public static ArrayList<Transaction> transactionList = new ArrayList<Transaction>();
    /**
     * Holds the last number handed out, starting at 0, so the first call to getTransactionID
     * returns 1. Only getTransactionID changes it, under the write lock. As a Java int it wraps
     * from 2147483647 to -2147483648 on the next increment.
     */
    public static int sysTransactionID = 0;

    /**
     * Empties every cache list and its matching ID hash in one pass. It takes none of the cache
     * locks, so callers must make sure no reply handler is filling a cache at the same moment.
     * transactionList is not touched, so a reply to a request that is still pending can refill a
     * cache after this call.
     */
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
    	correctHomeworkList.clear();
    }

	/**
	 * Does the increment and the read inside one hold of the write lock, so two callers never get
	 * the same number. For example, with sysTransactionID at 41 the call stores 42 and returns 42.
	 * Most builders call this before their guest check, so a guest uses up numbers without
	 * queueing anything.
	 */
	public static int getTransactionID()
	{
		Transaction.transactionLock.writeLock().lock();
		Transaction.sysTransactionID++;
		int transactionID = Transaction.sysTransactionID;
		Transaction.transactionLock.writeLock().unlock();
		return transactionID;
	}

	/**
	 * Walks mainMenuList from the front and returns the first menu whose permMenuCode equals the
	 * argument, or null if there is none. It takes no lock. The list is filled by
	 * DbInterface.caculateDbPermMenu after the first-login reply, so before that reply this always
	 * returns null.
	 */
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

	/**
	 * Builds an entry with no params and isSended 0, then appends it under the write lock. Because
	 * getSendTransaction scans from the front, this request goes out only after every earlier
	 * unsent entry. sendPacket must already hold the complete text, header and body, since nothing
	 * here changes it.
	 */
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

	/**
	 * Works like addTransaction, but also stores four caller objects. The reply handler for the
	 * command reads them back with unchecked casts. Each builder and its process method must
	 * therefore agree on the type in each slot; a mismatch throws ClassCastException in the
	 * handler, not here.
	 */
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

	/**
	 * Scans under the read lock and returns the first entry with a matching ID, or null. The lock
	 * is released on both the found and the not-found path. The entry stays in the list, so a
	 * handler that has finished with it must call delTransaction itself.
	 */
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

	/**
	 * Takes the write lock, not the read lock, because it changes isSended. Flipping the first 0
	 * to 1 inside the lock means two sender threads can never claim the same entry. Returns null
	 * when the list is empty or every entry has already been handed out.
	 */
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

	/**
	 * Takes a long, so callers may pass the int field or a long; the int ID is widened for the
	 * comparison. Only the first matching entry is removed, because the loop breaks at once.
	 * Removing an ID that is not in the list does nothing.
	 */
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

	/**
	 * The Trans number in the reply header is the only link back to the request. The stored
	 * command string, not anything in the reply, picks the handler. That matters for FIRSTLOGIN
	 * and GETMYNOTICERECORD, which went out with Command SQL. A reply whose number has no entry is
	 * dropped without any message.
	 */
	public static void processNetTransaction(NetPacket packet)
	{
		Transaction trans = Transaction.getTransaction(((PacketTrans)packet.transHdr.additional).transID);
		if (trans != null)
		{
			// The handlers for FIRSTLOGIN, GETHOMENOTICE, GETHOMENEWS, GETMYNOTICE,
			// GETMYNOTICERECORD, GETSTUDENTHOMEWORKLIST, GETHOMEWORKITEMCLASSTOTAL,
			// GETMYQUESTIONPAPERLIST and GETASSIGNMENTHOMEWORKLIST do not call delTransaction.
			// Their entries stay in transactionList after the reply; some of them are passed to
			// MyHandler.
			if (trans.command.equals("FIRSTLOGIN"))
			{
				processFirstLoginTransaction(packet);
			}
			else if (trans.command.equals("GETPUSHTAG"))
			{
				processGetPushTagTransaction(packet);
				// This is the one branch that removes the entry in the dispatcher itself, after
				// the handler returns; processGetPushTagTransaction does not remove it.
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
				// Any command without a branch, such as SETMYNOTICESTATE,
				// CORRECTQUESTIONITEMSTUDENTANSWER or SETHOMEWORKCORRECTSTATE, gets no handling.
				// Only its entry is removed, so the reply body and status code are ignored.
				Transaction.delTransaction(((PacketTrans)packet.transHdr.additional).transID);
			}
		}//end if (trans
	}

	/**
	 * ID under which the request is stored; replies are matched to it.
	 *
	 * Key used by getTransaction and delTransaction to find and remove this entry.
	 */
	public int transactionID = 0;
	/**
	 * Every builder in this class sets this to 1, and nothing in this class reads it.
	 */
	public int transactionType = 0;
	/**
	 * Compared by processNetTransaction to pick the reply handler. For most requests it equals the
	 * Command header. FIRSTLOGIN and GETMYNOTICERECORD are sent with Command SQL, so this field is
	 * the only place their real meaning is kept.
	 */
	public String command = null;
	/**
	 * Holds the complete request: header lines each ending in CRLF, an empty CRLF line, then the
	 * body, which is empty for the no-body commands.
	 */
	public String sendPacket = null;
	/**
	 * Set to 0 by both add methods and to 1 by getSendTransaction. Nothing here resets it to 0. A
	 * retry such as reCommitHomeworkSubmitTransaction queues a new entry with a new ID instead of
	 * resending an old one.
	 */
	public int isSended = 0;
	/**
	 * For question-card requests this holds the ArrayList<Long> of requested IDs.
	 *
	 * For the answer-card request this holds an ArrayList<Long> of homework IDs. The response
	 * handler casts it back unchecked, so it must be set to that type.
	 *
	 * For the homework-submit command, param1 holds the DbHomework, param2 the DbHomeworkSubmit
	 * and param3 the page number boxed as an Integer. processCommitHomeworkSubmitTransaction casts
	 * them back in that order, so the order must match.
	 *
	 * Reply handlers cast this to DbInterface.DbHomework, so requests whose replies are handled
	 * that way must store a homework here.
	 *
	 * Holds the DbHomework for answer-card requests and null for standard-answer requests.
	 */
	public Object param1 = null;
	/**
	 * Second context slot. Question-card requests store the process type 1, 2 or 3 here, boxed
	 * from an int literal. Homework commits, SETSTUDENTQUESTIONANSWERSTATE and
	 * GETHOMEWORKITEMCLASSTOTAL store the DbHomeworkSubmit. Question-paper uploads store the boxed
	 * page number.
	 */
	public Object param2 = null;
	/**
	 * Third context slot. It holds the DbHomework for question-card requests and the boxed page
	 * number for homework commits. For SETSTUDENTQUESTIONANSWERSTATE it holds the question item
	 * sequence.
	 */
	public Object param3 = null;
	/**
	 * Fourth context slot; every call in this class passes null for it.
	 */
	public Object param4 = null;
	/**
	 * User-facing failure text. processGetHomeworkItemClassTotalTransaction sets it before it
	 * passes the entry to MyHandler with the parse-error message. Every other path leaves it
	 * empty.
	 */
	public String reason = "";

	/**
	 * Flat menu rows from the first-login SQL result with id 1. processFirstLoginTransaction
	 * replaces its contents when that result has rows; a guest login clears it.
	 */
	public static ArrayList<DbPermMenu> menuList = new ArrayList<DbPermMenu>();
	/**
	 * Derived from menuList by DbInterface.caculateDbPermMenu after each first-login reply.
	 * getMainMenu searches it by permMenuCode.
	 */
	public static ArrayList<DbPermMenu> mainMenuList = new ArrayList<DbPermMenu>();
	/**
	 * classCourseList, planList and dllList are emptied by clearSystemResource, and no method in
	 * this class fills them.
	 */
	public static ArrayList<DbTermClassCourse> classCourseList = new ArrayList<DbTermClassCourse>();
	public static ArrayList<DbRoutePlan> planList = new ArrayList<DbRoutePlan>();
	public static ArrayList<DbDll> dllList = new ArrayList<DbDll>();
	/**
	 * The notice handlers take the write lock while they add rows, and getNoticeUnreads takes the
	 * read lock while it counts.
	 */
	public static ReadWriteLock noticeLock = new ReentrantReadWriteLock();
	/**
	 * Keyed by noticeID. Both notice handlers check it before adding, so the same notice never
	 * enters noticeList twice from these handlers.
	 */
	public static Hashtable<Long, DbNotice> hashNotice = new Hashtable<Long, DbNotice>();
    public static ArrayList<DbNotice> noticeList = new ArrayList<DbNotice>();
    /**
     * Only processGetPushTagTransaction takes this lock, while it appends.
     * buildGetPushTagTransaction and clearSystemResource clear pushtagList without taking it.
     */
    public static ReadWriteLock pushtagLock = new ReentrantReadWriteLock();
    /**
     * Holds the tags from the last PUSHTAG reply. It is emptied just before each GETPUSHTAG
     * request and passed whole to JlhsApp.setJpushTagAlias after the reply.
     */
    public static ArrayList<String> pushtagList = new ArrayList<String>();

    /**
     * The two handlers take the write lock while they merge rows. A news reply and a notice reply
     * therefore never update their caches at the same time, even though the caches are separate.
     */
    public static ReadWriteLock homenewsLock = new ReentrantReadWriteLock();
	public static ArrayList<DbHomenews> homenewsList = new ArrayList<DbHomenews>();
	public static Hashtable<Long, DbHomenews> hashHomenews = new Hashtable<Long, DbHomenews>();
	public static ArrayList<DbHomenews> homenoticeList = new ArrayList<DbHomenews>();
	public static Hashtable<Long, DbHomenews> hashHomenotice = new Hashtable<Long, DbHomenews>();
	
	/**
	 * Student homework records. processGetStudentHomeworkListTransaction reads it under
	 * homeworkLock to find homework whose question card or submission answer cards still need to
	 * be fetched.
	 */
	public static ArrayList<DbHomework> homeworkList = new ArrayList<DbHomework>();
	/*与交作业相关的参数*/
	public static ReadWriteLock homeworkLock = new ReentrantReadWriteLock();
	/**
	 * Question papers of the user. processGetMyQuestionPaperListTransaction reads it under
	 * myquestionPaperLock to queue card and answer-card requests for papers that still lack them.
	 */
	public static ArrayList<DbQuestionPaper> myquestionPaperList = new ArrayList<DbQuestionPaper>();
	public static ReadWriteLock myquestionPaperLock = new ReentrantReadWriteLock();
	
	/**
	 * Only clearSystemResource touches this list in this class, and no method here takes
	 * correctHomeworkLock.
	 */
	public static ArrayList<DbHomework> correctHomeworkList = new ArrayList<DbHomework>();
	public static ReadWriteLock correctHomeworkLock = new ReentrantReadWriteLock();
	/**
	 * Courses from the GETHOMEWORKCOURSELIST reply. Each course is added through
	 * DbInterface.addDbCourse while homeworkCourseLock is held.
	 */
	public static ArrayList<DbCourse> homeworkCourseList = new ArrayList<DbCourse>();
	public static ReadWriteLock homeworkCourseLock = new ReentrantReadWriteLock();

	// Queues the first-login SQL request for the user's menus and user types;
	// for a guest only clears the menu list and notifies the handler.
	public static int buildFirstLoginTransaction()
	{
		// Starts empty and grows by string concatenation. Its byte length is measured only after
		// both SQL blocks are in place.
		String body = "";
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "FIRSTLOGIN";
		
		// A guest gets no request. The transaction number drawn above stays unused, and
		// MY_MESSAGE_GUESTLOGINOK is posted at once instead of waiting for a reply.
		if (NetInterface.userAccount.equals("guest"))
		{
			Transaction.menuList.clear();
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_GUESTLOGINOK, null);
		}
		else
		{
			// Both queries travel in one body, tagged sql id=1 for menus and sql id=2 for user
			// types. The reply returns each result in an sqlres element carrying the same id, and
			// that id is how processFirstLoginTransaction tells the two apart.
			body = body + "<sql id=1>";
			// Column order is part of the contract. The handler reads columns by position:
			// menu_code 0, parent_menu_code 1, menu_seq 2, menu_name 3, url 4, imgfile 5.
			// Reordering the select list here would put values into the wrong menu fields.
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
			// The Command header is SQL; FIRSTLOGIN exists only in the entry. ContentLength is the
			// body's byte count in the platform default charset, so a body with multi-byte
			// characters gets a length larger than its character count.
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

		// Returns 0 on both the guest path and the queued path, so callers cannot tell from the
		// result whether a request was queued.
		return 0;
	}

	public static void processFirstLoginTransaction(NetPacket packet)
	{
		// The parse fills rootList with top-level elements. freeMyXml at the end releases it, so
		// every return after the parse should go through that call.
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		// The body sits inside packet.msg at body.offset, and memcpy copies exactly body.len bytes
		// into a fresh array. The parser therefore sees only the body, not the header lines.
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		// A failed parse fills no cache, but the menu calculation and the MY_MESSAGE_TRANSACTION
		// message below still run on whatever menuList already held.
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
					// A result without an id attribute cannot be matched to a query. It ends the
					// whole reply with MY_MESSAGE_SYSTEMERROR, and this early return also skips
					// caculateDbPermMenu, the transaction message and freeMyXml.
					if (attr == null)
					{
						MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);
						return;
					}
					else
					{
						if (attr.value.str.equals("1"))
						{
							if (root.childList != null)
							{
								// The old menus are cleared only when result 1 has child elements.
								// A result 1 with no children leaves the previous menuList as it
								// was.
								Transaction.menuList.clear();
								for (int j = 0; j < root.childList.size(); j++)
								{
									element = root.childList.get(j);
									if (element.name.str.equals("line"))
									{
										if (element.childList != null)
										{
											// The menu is appended before its columns are read. A
											// line with fewer than six columns still produces a
											// menu, and the missing fields keep their defaults.
											menu = di.new DbPermMenu();
											Transaction.menuList.add(menu);
											int seq = 0;
											for (int k = 0; k < element.childList.size(); k++)
											{
												child = element.childList.get(k);
												if (child.name.str.equals("column"))
												{
													// seq counts only the elements named column, so it
													// is a position, not a name. Numbers go through
													// Double.parseDouble and a cast, which truncates:
													// "12.0" gives 12 and "12.7" gives 12. Non-numeric
													// text throws NumberFormatException out of the
													// method.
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
													// Only column 0, the user type, is used. Each type
													// is put into NetInterface.hashUserType once, with
													// the same Integer as key and value. A type that is
													// already present is skipped, so repeated rows are
													// harmless.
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

        // Runs whether or not the parse succeeded, and rebuilds mainMenuList from the current
        // menuList.
        DbInterface.caculateDbPermMenu(menuList, mainMenuList);
		Transaction trans = Transaction.getTransaction(((PacketTrans)packet.transHdr.additional).transID);
		if (trans != null)
		{
			// The entry goes to MyHandler and stays in transactionList.
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);			
		}
		// Releases the parsed tree. It is reached only when no sqlres lacked its id attribute.
		MyXml.freeMyXml(rootList);
	}

	public static int buildGetPushTagTransaction()
	{
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "GETPUSHTAG";

		// The previous tags are dropped even for a guest, and pushtagLock is not taken here. A
		// guest therefore ends up with an empty tag list.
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
	        // This request has no body, so ContentLength is the literal 0 and nothing follows the
	        // empty line.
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
			// Only elements named PUSHTAG are read; any other top-level element in the reply is
			// ignored.
			for (int i = 0; i < rootList.size(); i++)
			{
				MyXmlElement root = rootList.get(i);
				// Each line contributes its first column as one tag. Later columns are counted by
				// seq but otherwise ignored.
				if (root.name.str.equals("PUSHTAG"))
				{
					if (root.childList != null)
					{
						// The write lock is held for the whole PUSHTAG element, so a reader
						// holding the read lock never sees a half-filled list.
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
												// Tags are appended in reply order, with no
												// duplicate check.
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
		
		// Runs on every reply, including one that failed to parse.
		MyXml.printfMyXml(msg, rootList);

        MyXml.freeMyXml(rootList);
        
        // Receives the account and whatever pushtagList holds after the reply. If the parse
        // failed, that is the list as buildGetPushTagTransaction left it, which is empty.
        JlhsApp.setJpushTagAlias(NetInterface.userAccount, Transaction.pushtagList);
	}
	
	/**
	 * Requests one page of the user's notices. The inner query sorts by should_notice_time
	 * descending and numbers the rows from 1. The outer filter keeps rows with numbers from
	 * begRecord to endRecord inclusive. For example, begRecord 1 and endRecord 20 fetch the twenty
	 * newest notices, and 21 to 40 fetch the next twenty.
	 */
	public static int buildGetMyNoticeRecordTransaction(int begRecord, int endRecord)
	{
		String body;
		int transactionID;
		int transactionType;
		String command;
		String sendPacket;
		boolean getIng;

		body = "";
		// The number is drawn before the guest check and the pending check, so it can go unused.
		transactionID = Transaction.getTransactionID();
		transactionType = 1;
		command = "GETMYNOTICERECORD";
		getIng = false;

		if (!NetInterface.userAccount.equals("guest"))
		{
			// Skip the request while one is already pending
			Transaction.transactionLock.readLock().lock();
			// Any entry with this command counts, whether getSendTransaction has handed it out yet
			// or not.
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
			// The request is built only when no GETMYNOTICERECORD entry was found; otherwise the
			// method returns 0 without queueing anything.
			if (!getIng)
			{
				body = body + "<sql id=1>";
				// Selects fourteen columns, and the reply handler depends on their order,
				// notice_id first through read_time last. Rows are limited to client type 2, state
				// below 90 and notices already due. A missing send or read time comes back as the
				// database's current time in yyyy-mm-dd hh24:mi:ss form.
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
				// Like the first login, this goes out as Command SQL. The handler is chosen from
				// the entry's command, GETMYNOTICERECORD.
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

	// 获取消息信息
	public static void processGetMyNoticeRecordTransaction(NetPacket packet) {
		// The reply body is parsed into rootList, and only sqlres elements are read from it.
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		// After parsing, this holds the last notice built from the reply, or null if no line was
		// parsed. That null test decides below whether the notices are saved.
		DbNotice notice = null;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); i++) {
				MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("sqlres")) {
					MyXmlElementAttr attr = MyXml.getMyXmlElementAttr(root, "id");
					if (attr == null) {
						// 消息体解析失败
						MyHandler.sendMessage(MyMessage.MY_MESSAGE_SYSTEMERROR);
						return;
					}
					// Only the result with id 1 is read. A result with another id is skipped
					// without error.
					if (attr.value.str.equals("1") && root.childList != null) {
						// The unlock is in finally, so a NumberFormatException from a bad column
						// still releases the lock before it leaves the method.
						noticeLock.writeLock().lock();
						try {
							for (int j = 0; j < root.childList.size(); j++) {
								MyXmlElement element = root.childList.get(j);
								if (element.name.str.equals("line") && element.childList != null) {
									notice = di.new DbNotice();
									int seq = 0;
									for (int k = 0; k < element.childList.size(); k++) {
										MyXmlElement child = element.childList.get(k);
										// Columns are mapped by position in the SQL's select
										// order, which the inline labels follow. Numeric columns
										// use Double.parseDouble and a truncating cast, so "3.0"
										// becomes 3.
										if (child.name.str.equals("column")) {
											if (seq == 0) { // noticeID
												notice.noticeID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 1) { // sendUserID
												notice.sendUserID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 2) { // sendUserName
												notice.sendUserName = child.value.str;
											}
											else if (seq == 3) { // noticeType
												notice.noticeType = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 4) { // noticeTypeName
												notice.noticeTypeName = child.value.str;
											}
											else if (seq == 5) { // transaction
												notice.transaction = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 6) { // userID
												notice.userID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 7) { // userName
												notice.userName = child.value.str;
											}
											else if (seq == 8) { // clientType
												notice.clientType = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 9) { // state
												notice.state = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 10) { // title
												notice.title = child.value.str;
											}
											else if (seq == 11) { // content
												notice.content = child.value.str;
											}
											else if (seq == 12) { // sendTime
												notice.sendTime = child.value.str;
											}
											else if (seq == 13) { // readTime
												notice.readTime = child.value.str;
											}
											seq++;
										}
									}
									// Only a new noticeID is stored: it goes into noticeList
									// through DbInterface.addDbNotice and then into hashNotice.
									// For a known ID the freshly parsed copy is discarded. If
									// notice 7 is cached with state 0 and the reply says 3, the
									// cache keeps 0.
									if (hashNotice.get(notice.noticeID) == null) {
										DbInterface.addDbNotice(noticeList, notice);
										hashNotice.put(notice.noticeID, notice);
									}
								}
							}
						} finally {
							noticeLock.writeLock().unlock();
						}
					}
				}
			}
		}
		// The lookup happens after the lock is released, so saving and messaging below run without
		// noticeLock held.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null) {
			// Saving needs at least one parsed line, but the message is posted either way. This
			// differs from the GETMYNOTICE handler, which posts nothing when no line was parsed.
			if (notice != null) {
				DbInterface.saveMyDbNotice();
			}
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}

	// GETMYNOTICE, 获取消息信息
	// 请求信息
	public static int buildGetMyNoticeTransaction() {
		// Asks for the user's notices with GETMYNOTICE and no body; the server chooses which
		// notices to send. The reply fills the same noticeList and hashNotice as the paged SQL
		// query.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETMYNOTICE";
		// A guest gets nothing queued, but the transaction number above has already been drawn.
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: " + "HTML" + "\r\n");
			builder.append("ContentLength: " + 0 + "\r\n");
			builder.append("\r\n");
			addTransaction(transactionID, transactionType, command, builder.toString());
		}
		return 0;
	}

	// 消息回应
	public static void processGetMyNoticeTransaction(NetPacket packet) {
		// Parses the GETMYNOTICE reply and merges its notices into noticeList and hashNotice under
		// noticeLock.
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		DbNotice notice = null;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); i++) {
				MyXmlElement root = rootList.get(i);
				// Rows arrive under a MyNotice element instead of sqlres. Each line has the same
				// fourteen positional columns as the paged query, so both handlers fill DbNotice
				// the same way.
				if (root.name.str.equals("MyNotice")) {
					if (root.childList != null) {
						noticeLock.writeLock().lock();
						try {
							for (int j = 0; j < root.childList.size(); j++) {
								MyXmlElement element = root.childList.get(j);
								if (element.name.str.equals("line") && element.childList != null) {
									notice = di.new DbNotice();
									int seq = 0;
									for (int k = 0; k < element.childList.size(); k++) {
										MyXmlElement child = element.childList.get(k);
										if (child.name.str.equals("column")) {
											if (seq == 0) { // noticeID
												notice.noticeID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 1) { // sendUserID
												notice.sendUserID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 2) { // sendUserName
												notice.sendUserName = child.value.str;
											}
											else if (seq == 3) { // noticeType
												notice.noticeType = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 4) { // noticeTypeName
												notice.noticeTypeName = child.value.str;
											}
											else if (seq == 5) { // transaction
												notice.transaction = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 6) { // userID
												notice.userID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 7) { // userName
												notice.userName = child.value.str;
											}
											else if (seq == 8) { // clientType
												notice.clientType = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 9) { // state
												notice.state = (int) Double.parseDouble(child.value.str);
											}
											else if (seq == 10) { // title
												notice.title = child.value.str;
											}
											else if (seq == 11) { // content
												notice.content = child.value.str;
											}
											else if (seq == 12) { // sendTime
												notice.sendTime = child.value.str;
											}
											else if (seq == 13) { // readTime
												notice.readTime = child.value.str;
											}
											seq++;
										}
									}
									// As in the record handler, only unknown noticeIDs are added.
									// A notice already in the cache keeps its old fields.
									if (hashNotice.get(notice.noticeID) == null) {
										DbInterface.addDbNotice(noticeList, notice);
										hashNotice.put(notice.noticeID, notice);
									}
								}
							}
						} finally {
							noticeLock.writeLock().unlock();
						}
					}
				}
			}
		}
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		// Both the save and the MY_MESSAGE_TRANSACTION message need a parsed line. A reply with no
		// notice lines leaves the caller without any message.
		if (trans != null && notice != null) {
			DbInterface.saveMyDbNotice();
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		// Printing and freeing run whether or not the parse succeeded.
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}

	// 未读消息数量
	public static int getNoticeUnreads() {
		// Counts cached notices whose state is below 2, so states 0 and 1 count as unread. With
		// states 0, 1, 2 and 5 cached, the result is 2. The read lock keeps a handler from adding
		// notices during the count.
		int count = 0;
		noticeLock.readLock().lock();
		for (int i = 0; i < noticeList.size(); i++) {
			if (noticeList.get(i).state < 2) {
				count++;
			}
		}
		noticeLock.readLock().unlock();
		return count;
	}

	// GETHOMENEWS
	// 请求信息
	public static int buildGetHomenewsTransaction() {
		// Has no guest check, so this request and GETHOMENOTICE are queued for every account,
		// guest included.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMENEWS";
		StringBuilder builder = new StringBuilder(1024);
		builder.append("GET MainServer HTTP/1.1\r\n");
		builder.append("ClientType: " + NetInterface.clientType + "\r\n");
		builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
		builder.append("Command: " + command + "\r\n");
		builder.append("Trans: " + transactionID + "\r\n");
		builder.append("ContentType: " + "HTML" + "\r\n");
		builder.append("ContentLength: " + 0 + "\r\n");
		builder.append("\r\n");
		// No params are stored. The reply handler needs only the body and the cache fields.
		addTransaction(transactionID, transactionType, command, builder.toString());
		return 0;
	}

	// 消息回应
	public static void processGetHomenewsTransaction(NetPacket packet) {
		// Merges the news items from the reply into homenewsList and hashHomenews, then saves and
		// refreshes them through DbInterface.
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		DbHomenews homenews = null;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); i++) {
				MyXmlElement root = rootList.get(i);
				// Items arrive under Homenews, six positional columns each: newsID, imgFile,
				// title, content, url, createTime.
				if (root.name.str.equals("Homenews")) {
					if (root.childList != null) {
						homenewsLock.writeLock().lock();
						try {
							for (int j = 0; j < root.childList.size(); j++) {
								MyXmlElement element = root.childList.get(j);
								if (element.name.str.equals("line") && element.childList != null) {
									homenews = di.new DbHomenews();
									int seq = 0;
									for (int k = 0; k < element.childList.size(); k++) {
										MyXmlElement child = element.childList.get(k);
										if (child.name.str.equals("column")) {
											if (seq == 0) { // newsID
												homenews.newsID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 1) { // imgFile
												homenews.imgFile = child.value.str;
											}
											else if (seq == 2) { // title
												homenews.title = child.value.str;
											}
											else if (seq == 3) { // content
												homenews.content = child.value.str;
											}
											else if (seq == 4) { // url
												homenews.url = child.value.str;
											}
											else if (seq == 5) { // createTime
												homenews.createTime = child.value.str;
											}
											seq++;
										}
									}
									// Every item present in this reply gets existState 1.
									// DbInterface.clearNotExistDbhomenews, called below, then acts
									// on the whole cache.
									homenews.existState = 1;
									// The lookup is by newsID in the hash. The list is only
									// appended to, so the hash is what keeps each ID to one cached
									// object.
									DbHomenews tmpnews = hashHomenews.get(homenews.newsID);
									// A new ID is added to both the list and the hash. A known ID
									// keeps its cached object, and the fields are copied into it.
									// Any other code holding that object therefore sees the new
									// title, content and url without another lookup.
									if (tmpnews == null) {
										DbInterface.addHomeNews(homenewsList, homenews);
										hashHomenews.put(homenews.newsID, homenews);
									}
									else {
										tmpnews.existState = 1;
										tmpnews.imgFile = homenews.imgFile;
										tmpnews.title = homenews.title;
										tmpnews.content = homenews.content;
										tmpnews.url = homenews.url;
										tmpnews.createTime = homenews.createTime;
									}
								}
							}
						} finally {
							homenewsLock.writeLock().unlock();
						}
					}
				}
			}
		}
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		// Clearing, saving and messaging need a found entry and at least one parsed item. A reply
		// with no items leaves the cache and its existState values unchanged and posts no message.
		if (trans != null && homenews != null) {
			DbInterface.clearNotExistDbhomenews();
			DbInterface.saveDbhomenews();
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
		// Runs on every reply, including a failed parse or an empty one.
		DbInterface.checkDownloaddHomenews();
	}

	// GETHOMENOTICE
	// 请求信息
	public static int buildGetHomenoticeTransaction() {
		// Sends the same request as GETHOMENEWS under GETHOMENOTICE, also without a guest check.
		// The reply fills homenoticeList and hashHomenotice instead.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMENOTICE";
		StringBuilder builder = new StringBuilder(1024);
		builder.append("GET MainServer HTTP/1.1\r\n");
		builder.append("ClientType: " + NetInterface.clientType + "\r\n");
		builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
		builder.append("Command: " + command + "\r\n");
		builder.append("Trans: " + transactionID + "\r\n");
		builder.append("ContentType: " + "HTML" + "\r\n");
		builder.append("ContentLength: " + 0 + "\r\n");
		builder.append("\r\n");
		// Queues the request with no params; processGetHomenoticeTransaction needs only the reply
		// body.
		addTransaction(transactionID, transactionType, command, builder.toString());
		return 0;
	}

	// 消息回应
	public static void processGetHomenoticeTransaction(NetPacket packet) {
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		DbHomenews homenews = null;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); i++) {
				MyXmlElement root = rootList.get(i);
				// Items arrive under Homenotice with the same six positional columns as the news
				// reply, and they are stored as DbHomenews objects too.
				if (root.name.str.equals("Homenotice")) {
					if (root.childList != null) {
						homenewsLock.writeLock().lock();
						try {
							for (int j = 0; j < root.childList.size(); j++) {
								MyXmlElement element = root.childList.get(j);
								if (element.name.str.equals("line") && element.childList != null) {
									homenews = di.new DbHomenews();
									int seq = 0;
									for (int k = 0; k < element.childList.size(); k++) {
										MyXmlElement child = element.childList.get(k);
										if (child.name.str.equals("column")) {
											if (seq == 0) { // newsID
												homenews.newsID = (long) Double.parseDouble(child.value.str);
											}
											else if (seq == 1) { // imgFile
												homenews.imgFile = child.value.str;
											}
											else if (seq == 2) { // title
												homenews.title = child.value.str;
											}
											else if (seq == 3) { // content
												homenews.content = child.value.str;
											}
											else if (seq == 4) { // url
												homenews.url = child.value.str;
											}
											else if (seq == 5) { // createTime
												homenews.createTime = child.value.str;
											}
											seq++;
										}
									}
									// Sets existState to 1 for each item in this reply, ready for
									// DbInterface.clearNotExistDbhomenotice below.
									homenews.existState = 1;
									// Merges through hashHomenotice: a new ID is added to both
									// structures, and a known ID is updated in place.
									DbHomenews tmpnews = hashHomenotice.get(homenews.newsID);
									if (tmpnews == null) {
										DbInterface.addHomeNews(homenoticeList, homenews);
										hashHomenotice.put(homenews.newsID, homenews);
									}
									else {
										tmpnews.existState = 1;
										tmpnews.imgFile = homenews.imgFile;
										tmpnews.title = homenews.title;
										tmpnews.content = homenews.content;
										tmpnews.url = homenews.url;
										tmpnews.createTime = homenews.createTime;
									}
								}
							}
						} finally {
							homenewsLock.writeLock().unlock();
						}
					}
				}
			}
		}
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		// As with news, a reply with no lines skips the clear, the save and the message.
		if (trans != null && homenews != null) {
			DbInterface.clearNotExistDbhomenotice();
			DbInterface.saveDbhomenotice();
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
		// Runs on every reply, including one that failed to parse.
		DbInterface.checkDownloaddHomenotice();
	}

	// SETMYNOTICESTATE, 设置消息阅读状态
	// 请求信息
	public static int buildSetMyNoticeStateTransaction(long noticeID, int state) {
		// Reports the new state of one notice. With noticeID 5 and state 2, the body is <NoticeID
		// id=5 state=2></NoticeID>, 34 characters. saveMyDbNotice runs right after queueing, not
		// after the server answers. No handler exists for the reply, so processNetTransaction just
		// removes the entry.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "SETMYNOTICESTATE";
		// The values are written as unquoted attributes, which works because both are plain
		// numbers.
		String body = "<NoticeID id=" + noticeID + " state=" + state + "></NoticeID>";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: " + "HTML" + "\r\n");
			// body.length() counts characters, while most builders count bytes with getBytes. The
			// two agree here because the body is all ASCII.
			builder.append("ContentLength: " + body.length() + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			addTransaction(transactionID, transactionType, command, builder.toString());
			// Saves the local notices for non-guest accounts only, after the request has been
			// queued.
			DbInterface.saveMyDbNotice();
		}
		return 0;
	}

	/**
	 * Sends the same request as buildSetMyNoticeStateTransaction but does not call saveMyDbNotice.
	 * The caller decides whether and when to save the local notices.
	 */
	public static int buildSetMyNoticeStateTransactionWithoutSave(long noticeID, int state) {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "SETMYNOTICESTATE";
		String body = "<NoticeID id=" + noticeID + " state=" + state + "></NoticeID>";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: " + "HTML" + "\r\n");
			builder.append("ContentLength: " + body.length() + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			addTransaction(transactionID, transactionType, command, builder.toString());
		}
		return 0;
	}

	// GETHOMEWORKQUESTIONCARDINFO
	// 请求信息
	public static int buildGetHomeworkQuestionCardInfoTransaction(DbHomework homework, ArrayList<Long> questionCardIDList) {
		// Asks for the layout of the listed question cards. IDs 11 and 12 give a questionCardIDLen
		// of 2 followed by two questionCardID tags. The entry stores the list, process type 1 and
		// the homework, so the shared reply handler sends the result to homework cards.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKQUESTIONCARDINFO";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder sb = null;
			String body = null;
			sb = new StringBuilder(1024);
			sb.append("<HomeworkQuestionCard>");
			// The count comes first so the body states how many ID tags follow. An empty list
			// sends a count of 0 and no IDs.
			sb.append("<questionCardIDLen>" + questionCardIDList.size() + "</questionCardIDLen>");
			for (int i = 0; i < questionCardIDList.size(); i++) {
				sb.append("<questionCardID>" + String.valueOf(questionCardIDList.get(i)) + "</questionCardID>");
			}
			sb.append("</HomeworkQuestionCard>");
			body = sb.toString();
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: " + "HTML" + "\r\n");
			builder.append("ContentLength: " + body.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			// Process type 1 selects the homework path in
			// processGetHomeworkQuestionCardInfoTransaction. The question-paper builder uses 2 and
			// the correct-homework builder uses 3, all with the same command.
			addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionCardIDList, 1, homework, null);
		}
		return 0;
	}
	
	/**
	 * Builds the same body as the homework version. It stores process type 2 and no homework, so
	 * the shared handler links the cards to question papers.
	 */
	public static int buildGetQuestionPaperQuestionCardInfoTransaction(ArrayList<Long> questionCardIDList) {
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKQUESTIONCARDINFO";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder sbBody = new StringBuilder(1024);
			sbBody.append("<HomeworkQuestionCard>");
			sbBody.append("<questionCardIDLen>" + questionCardIDList.size() + "</questionCardIDLen>");
			for (int i = 0; i < questionCardIDList.size(); i++) {
				sbBody.append("<questionCardID>" + String.valueOf(questionCardIDList.get(i)) + "</questionCardID>");
			}
			sbBody.append("</HomeworkQuestionCard>");
			
			String body = sbBody.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + body.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			
			// The caller's list object itself is stored in param1. A failing reply marks exactly
			// these IDs as failed.
			Transaction.addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionCardIDList, 2, null, null);
		}
		return 0;
	}

	/**
	 * Parses the question-card reply into four flat lists: cards, lines, items and selects. If
	 * every line is complete, it passes them on according to the process type in param2; otherwise
	 * it marks the requested cards as failed.
	 */
	public static void processGetHomeworkQuestionCardInfoTransaction(NetPacket packet) {
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		// Rows are gathered here first and reach the shared caches only after the whole reply has
		// been accepted.
		ArrayList<DbQuestionCard> questionCardList = new ArrayList<DbQuestionCard>();
		ArrayList<DbQuestionCardLine> questionCardLineList = new ArrayList<DbQuestionCardLine>();
		ArrayList<DbQuestionCardItem> questionCardItemList = new ArrayList<DbQuestionCardItem>();
		ArrayList<DbQuestionCardSelect> questionCardSelectList = new ArrayList<DbQuestionCardSelect>();
		
		// Once a row is rejected, err stops every loop. Rows added before the bad one stay in the
		// local lists but are never used, because the error path marks the whole request failed.
		int err = 0;
		// A status other than 200 means no body is read. Every requested card is marked failed for
		// the caller's kind of record, chosen by the process type, and the entry is removed.
		if (!packet.resCode.str.equals("200")) {
			Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
			if (trans != null) {
				@SuppressWarnings("unchecked")
				ArrayList<Long> questionCardIDList = (ArrayList<Long>)trans.param1;
				// param2 was boxed from an int literal, so this unboxing yields 1, 2 or 3 as set
				// by the builder.
				int processType = (Integer)trans.param2;
				if (processType == 1) {
					DbInterface.setGetHomeworkQuestionCardingError(questionCardIDList);
				} else if (processType == 2) {
					DbInterface.setGetQuestionPaperQuestionCardingError(questionCardIDList);
				} else if (processType == 3) {
					DbInterface.setGetCorrectHomeworkQuestionCardingError(questionCardIDList);
				}
				Transaction.delTransaction(trans.transactionID);
			}
		} else {
			byte msg[] = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
            
            int ret = MyXml.parseMyXml(msg, rootList);
			if (ret == 0) {
				// Only QUESTIONCARDBODY elements are read; other top-level elements are skipped.
				for (int i = 0; i < rootList.size() && err == 0; i++) {
				    MyXmlElement root = rootList.get(i);
				    // QUESTIONCARDBODY holds four sections: QUESTIONCARD, QUESTIONCARDLINE,
				    // QUESTIONCARDITEM and QUESTIONCARDSELECT. Each is a list of line elements
				    // with named fields. A section with no children is skipped.
				    if (root.name.str.equals("QUESTIONCARDBODY")) {
				    	if (root.childList == null) {
				    		continue;
				    	}
					    
				    	for (int j = 0; j < root.childList.size() && err == 0; j++) {
				    		MyXmlElement rootChild = root.childList.get(j);
				    		// A section with no children is skipped before its name is even
				    		// checked.
				    		if (rootChild.childList == null) {
					    		continue;
					    	}
					    	
				    		// Card lines need eight named fields: ID, type, paper ID and name,
				    		// pages, save file, size and checksum.
				    		if (rootChild.name.str.equals("QUESTIONCARD")) {
					    		long questionCardID = 0;
					    		int cardType = 0;
					    		long questionPaperID = 0;
					    		String questionPaperName = new String();
					    		int pages = 0;
					    		String saveFile = new String();
					    		long fileSize = 0;
					    		String checkSum = new String();
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
					    				// Every field is reset at the start of each line, so a
					    				// value left from the previous line can never fill a field
					    				// missing from this one.
					    				questionCardID = 0;
							    		cardType = 0;
							    		questionPaperID = 0;
							    		questionPaperName = new String();
							    		pages = 0;
							    		saveFile = new String();
							    		fileSize = 0;
							    		checkSum = new String();
							    		para_flag = 0;
							    		
							    		// Fields are matched by name in any order. Each field
							    		// found sets one bit in para_flag, and unknown names are
							    		// ignored.
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardID")) {
							    				// Long.parseLong and Integer.parseInt throw
							    				// NumberFormatException on empty or non-numeric
							    				// text. Nothing in this method catches it, so it
							    				// leaves the method before the entry is removed or
							    				// any state is marked.
							    				questionCardID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("cardType")) {
							    				cardType = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("questionPaperID")) {
							    				questionPaperID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("questionPaperName")) {
							    				questionPaperName = child.value.str;
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("pages")) {
							    				pages = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("saveFile")) {
							    				saveFile = child.value.str;
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("fileSize")) {
							    				fileSize = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000040;
							    			} else if (child.name.str.equals("checkSum")) {
							    				checkSum = child.value.str;
							    				para_flag |= 0x00000080;
							    			}
							    		}
							    		
							    		// All eight bits, 0x01 through 0x80, must be set. A line
							    		// missing only checkSum ends with para_flag 0x7F and fails
							    		// this test, and that rejects the whole reply.
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0 &&
							    				(para_flag & 0x00000080) != 0) {
							    			// Adds the card to the local list only, not to any
							    			// shared cache.
							    			DbInterface.addDbQuestionCard(questionCardList,
							    					questionCardID, cardType, questionPaperID, 
							    					questionPaperName, pages, saveFile, fileSize, checkSum);
							    		} else {
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	} else if (rootChild.name.str.equals("QUESTIONCARDLINE")) {
					    		// Line rows need ten fields, bits 0x001 through 0x200.
					    		long questionCardLineID = 0;
					    		long questionCardID = 0;
					    		int itemType = 0;
					    		int pageNO = 0;
					    		int begLineNO = 0;
					    		int endLineNO = 0;
					    		int areaLeft = 0;
					    		int areaTop = 0;
					    		int areaWidth = 0;
					    		int areaHeight = 0;
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
					    				questionCardLineID = 0;
							    		questionCardID = 0;
							    		itemType = 0;
							    		pageNO = 0;
							    		begLineNO = 0;
							    		endLineNO = 0;
							    		areaLeft = 0;
							    		areaTop = 0;
							    		areaWidth = 0;
							    		areaHeight = 0;
							    		para_flag = 0;
							    		
							    		// Like the card loop, fields are matched by name and reset
							    		// for every line.
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardLineID")) {
							    				questionCardLineID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("questionCardID")) {
							    				questionCardID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("itemType")) {
							    				itemType = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("pageNO")) {
							    				pageNO = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("begLineNO")) {
							    				begLineNO = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("endLineNO")) {
							    				endLineNO = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("areaLeft")) {
							    				areaLeft = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000040;
							    			} else if (child.name.str.equals("areaTop")) {
							    				areaTop = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000080;
							    			} else if (child.name.str.equals("areaWidth")) {
							    				areaWidth = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000100;
							    			} else if (child.name.str.equals("areaHeight")) {
							    				areaHeight = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000200;
							    			}
							    		}
							    		
							    		// Accepts the line only when para_flag reaches 0x3FF, that
							    		// is, all ten bits are set.
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0 &&
							    				(para_flag & 0x00000080) != 0 &&
							    				(para_flag & 0x00000100) != 0 &&
							    				(para_flag & 0x00000200) != 0) {
							    			DbInterface.addDbQuestionCardLine(questionCardLineList,
							    					questionCardLineID, questionCardID, itemType, 
							    					pageNO, begLineNO, endLineNO, areaLeft, areaTop,
							    					areaWidth, areaHeight);
							    		} else {
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	} else if (rootChild.name.str.equals("QUESTIONCARDITEM")) {
					    		// Item rows need nine fields, bits 0x001 through 0x100, for a full
					    		// mask of 0x1FF.
					    		long questionCardItemID = 0;
					    		long questionCardLineID = 0;
					    		long questionCardID = 0;
					    		long questionItemID = 0;
					    		int areaLeft = 0;
					    		int areaTop = 0;
					    		int areaWidth = 0;
					    		int areaHeight = 0;
					    		int itemSeq = 0;
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
					    				questionCardItemID = 0;
							    		questionCardLineID = 0;
							    		questionCardID = 0;
							    		questionItemID = 0;
							    		areaLeft = 0;
							    		areaTop = 0;
							    		areaWidth = 0;
							    		areaHeight = 0;
							    		itemSeq = 0;
							    		para_flag = 0;
							    		
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardItemID")) {
							    				questionCardItemID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("questionCardLineID")) {
							    				questionCardLineID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("questionCardID")) {
							    				questionCardID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("questionItemID")) {
							    				questionItemID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("areaLeft")) {
							    				areaLeft = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("areaTop")) {
							    				areaTop = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("areaWidth")) {
							    				areaWidth = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000040;
							    			} else if (child.name.str.equals("areaHeight")) {
							    				areaHeight = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000080;
							    			} else if (child.name.str.equals("itemSeq")) {
							    				itemSeq = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000100;
							    			}
							    		}
							    		
							    		// All nine item bits must be present; one missing field
							    		// fails the reply.
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0 &&
							    				(para_flag & 0x00000080) != 0 &&
							    				(para_flag & 0x00000100) != 0) {
							    			DbInterface.addDbQuestionCardItem(questionCardItemList,
							    					questionCardItemID, questionCardLineID, questionCardID, 
							    					questionItemID, areaLeft, areaTop, areaWidth,
							    					areaHeight, itemSeq);
							    		} else {
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	} else if (rootChild.name.str.equals("QUESTIONCARDSELECT")) {
					    		// Select rows need seven fields, bits 0x01 through 0x40, for a
					    		// full mask of 0x7F.
					    		long questionCardSelectID = 0;
					    		long questionCardItemID = 0;
					    		long questionCardID = 0;
					    		long questionSelectID = 0;
					    		int areaCenterX = 0;
					    		int areaCenterY = 0;
					    		int selectSeq = 0;
					    		int para_flag = 0;
					    		
					    		for (int jj = 0; jj < rootChild.childList.size() && err == 0; jj++) {
					    			MyXmlElement element = rootChild.childList.get(jj);
					    			if (element.name.str.equals("line")) {
					    				if (element.childList == null) {
								    		continue;
								    	}
					    				
					    				questionCardSelectID = 0;
							    		questionCardItemID = 0;
							    		questionCardID = 0;
							    		questionSelectID = 0;
							    		areaCenterX = 0;
							    		areaCenterY = 0;
							    		selectSeq = 0;
							    		para_flag = 0;
							    		
							    		for (int k = 0; k < element.childList.size() && err == 0; k++) {
							    			MyXmlElement child = element.childList.get(k);
							    			if (child.name.str.equals("questionCardSelectID")) {
							    				questionCardSelectID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000001;
							    			} else if (child.name.str.equals("questionCardItemID")) {
							    				questionCardItemID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000002;
							    			} else if (child.name.str.equals("questionCardID")) {
							    				questionCardID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000004;
							    			} else if (child.name.str.equals("questionSelectID")) {
							    				questionSelectID = Long.parseLong(child.value.str);
							    				para_flag |= 0x00000008;
							    			} else if (child.name.str.equals("areaCenterX")) {
							    				areaCenterX = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000010;
							    			} else if (child.name.str.equals("areaCenterY")) {
							    				areaCenterY = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000020;
							    			} else if (child.name.str.equals("selectSeq")) {
							    				selectSeq = Integer.parseInt(child.value.str);
							    				para_flag |= 0x00000040;
							    			}
							    		}
							    		
							    		// Accepts the select row only when all seven bits are set.
							    		if ((para_flag & 0x00000001) != 0 &&
							    				(para_flag & 0x00000002) != 0 &&
							    				(para_flag & 0x00000004) != 0 &&
							    				(para_flag & 0x00000008) != 0 &&
							    				(para_flag & 0x00000010) != 0 &&
							    				(para_flag & 0x00000020) != 0 &&
							    				(para_flag & 0x00000040) != 0) {
							    			DbInterface.addDbQuestionCardSelect(questionCardSelectList,
							    					questionCardSelectID, questionCardItemID, questionCardID, 
							    					questionSelectID, areaCenterX, areaCenterY, selectSeq);
							    		} else {
							    			err = 1;
							    			System.out.println("ERROR at processGetHomeworkQuestionCardInfoTransaction() invalid packet");
							    		}
					    			}
					    		}
					    	}
				    	}
				    }
				}
			} else {
				// A parse failure is handled the same way as a rejected row.
				err = 1;
			}
			
			// The entry is looked up only after parsing. If it was already removed, the parsed
			// rows are dropped and nothing is marked.
			Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
			if (err == 0 && trans != null) {
				// Reads the process type and the homework back from the slots the builder filled.
				// The homework is null for type 2 and is not used on that path.
				int processType = (Integer)trans.param2;
				DbHomework homework = (DbHomework)trans.param3;
				if (processType == 1) {
					// Each process type first passes the four lists to
					// DbInterface.caculateQuestionCardInfo. Then it hands the card list to the
					// relation call for homework, question papers or correct homework.
					DbInterface.caculateQuestionCardInfo(questionCardList,
							questionCardLineList, questionCardItemList, questionCardSelectList);
					DbInterface.relationQuestionCardHomework(questionCardList);
				} else if (processType == 2) {
					DbInterface.caculateQuestionCardInfo(questionCardList,
							questionCardLineList, questionCardItemList, questionCardSelectList);
					DbInterface.relationQuestionCardQuestionPaper(questionCardList);
				} else if (processType == 3) {
					DbInterface.caculateQuestionCardInfo(questionCardList,
							questionCardLineList, questionCardItemList, questionCardSelectList);
					DbInterface.relationQuestionCardCorrectHomework(questionCardList);
					
					// On the correct-homework path, the download-state check decides what comes
					// next. Results 1 and 2 call getCorrectHomeworkInfo to continue fetching; any
					// other result posts MY_MESSAGE_GETCORRECTHOMEWORKINFOOK.
					ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
					if (ret == 1 || ret == 2) {
						DbInterface.getCorrectHomeworkInfo(homework);
					} else {
						MyHandler.sendMessage(MyMessage.MY_MESSAGE_GETCORRECTHOMEWORKINFOOK);
					}
				}
			} else {
				// Failure path: a rejected row, a parse error or a missing entry. With no entry
				// there are no IDs to mark.
				if (trans != null) {
					@SuppressWarnings("unchecked")
					ArrayList<Long> questionCardIDList = (ArrayList<Long>)trans.param1;
					int processType = (Integer)trans.param2;
					DbHomework homework = (DbHomework)trans.param3;
					if (processType == 1) {
						DbInterface.setGetHomeworkQuestionCardingError(questionCardIDList);
					} else if (processType == 2) {
						DbInterface.setGetQuestionPaperQuestionCardingError(questionCardIDList);
					} else if (processType == 3) {
						DbInterface.setGetCorrectHomeworkQuestionCardingError(questionCardIDList);
						// On the correct-homework path a failure still calls
						// getCorrectHomeworkInfo, so the flow goes on after the cards are marked
						// failed.
						DbInterface.getCorrectHomeworkInfo(homework);
					}
				}
			}
			
			if (trans != null) {
				// Removes the entry on success and on failure alike, once it has been found.
				Transaction.delTransaction(trans.transactionID);
			}
			// Printing and freeing happen only on the status-200 path, where a body was parsed.
			MyXml.printfMyXml(msg, rootList);
			MyXml.freeMyXml(rootList);
		}
	}
	
	/**
	 * Requests the homework course list with no body. The reply handler needs no params.
	 */
	public static int buildGetHomeworkCourseListTransaction() {
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKCOURSELIST";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: 0\r\n");
			builder.append("\r\n");
			
			Transaction.addTransaction(transactionID, transactionType, command, builder.toString());

		}
		return 0;
	}

	/**
	 * Adds each complete course line from the reply to homeworkCourseList, then removes the entry
	 * without posting any message.
	 */
	public static void processGetHomeworkCourseListTransaction(NetPacket packet)
	{
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		int ret = 0;
		boolean error = false;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		ret = MyXml.parseMyXml(msg, rootList);
		if(ret == 0)
		{
			MyXml.MyXmlElement	root;
			for(int i=0;i<rootList.size() && error==false;i++)
			{
				root = rootList.get(i);
				// Only HOMEWORKCOURSEBODY elements with children are read; each of their line
				// children is one course.
				if(root.name.str.equals("HOMEWORKCOURSEBODY") && root.childList != null)
				{
					MyXml.MyXmlElement rootChild;
					for(int j=0;j<root.childList.size() && error==false;j++)
					{
						rootChild = root.childList.get(j);
						if(rootChild.name.str.equals("line") && rootChild.childList != null)
						{
							MyXml.MyXmlElement element;
							long courseID = 0;
							String courseName = "";
							int courseType = 0;
							int state = 0;
							int seq = 0;
							// One bit per field: courseID, courseName, courseType, state and seq,
							// from 1<<0 through 1<<4. A complete line reaches 0x1F.
							int validFlags = 0;
							for(int k=0;k<rootChild.childList.size() && error==false;k++)
							{
								element = rootChild.childList.get(k);
								if(element.name.str.equals("courseID"))
								{
									courseID = Long.parseLong(element.value.str);
									validFlags |= 1<<0;
								}
								else if(element.name.str.equals("courseName"))
								{
									courseName = element.value.str;
									validFlags |= 1<<1;
								}
								else if(element.name.str.equals("courseType"))
								{
									courseType = Integer.parseInt(element.value.str);
									validFlags |= 1<<2;
								}
								else if(element.name.str.equals("state"))
								{
									state = Integer.parseInt(element.value.str);
									validFlags |= 1<<3;
								}
								else if(element.name.str.equals("seq"))
								{
									seq = Integer.parseInt(element.value.str);
									validFlags |= 1<<4;
								}
							}
							// Any missing field rejects this line and stops the loop for the lines
							// after it. Courses already added stay.
							if((validFlags & (1<<0)) != 0 && (validFlags & (1<<1)) != 0 && (validFlags & (1<<2)) != 0 && (validFlags & (1<<3)) != 0 && (validFlags & (1<<4)) != 0)
							{
								DbInterface.DbCourse course;
								// The lock is taken and released once per course. Another thread
								// can therefore see the list after some courses of this reply have
								// been added but before others.
								homeworkCourseLock.writeLock().lock();
								course = DbInterface.addDbCourse(homeworkCourseList, courseID, courseName, courseType, state, seq);
								// A null from addDbCourse stops parsing of the lines after it but
								// keeps the courses already added.
								if(course == null)
								{
									error = true;
								}
								homeworkCourseLock.writeLock().unlock();
							}
							else
							{
								System.out.println("ERROR at processGetHomeworkCourseListTransaction invalid packet");
								error = true;
							}
						}
					}
				}
			}
		}
		// Printing and freeing run whether or not the parse succeeded.
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);

		ArrayList<Long> homeworkIDList = new ArrayList<Long>();
		ArrayList<Long> questionCardIDList = new ArrayList<Long>();
		// The entry is removed with no message to MyHandler, so rejected rows are never reported
		// to the UI.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if(trans != null)
		{
			Transaction.delTransaction(trans.transactionID);
		}
	}

	/**
	 * Requests one user's homework for one course, records begRecord to endRecord. ret stays 0, so
	 * a guest call and a queued request return the same value.
	 */
	public static int buildGetStudentHomeworkListTransaction(long userID, long courseID, int begRecord, int endRecord)
	{
		int ret = 0;
		int transactionID = 0;
		int transactionType = 1;
		String command = "GETSTUDENTHOMEWORKLIST";

		// The number is drawn before the guest check.
		transactionID = getTransactionID();

		// Only non-guest accounts get the request queued.
		if(NetInterface.userAccount.equals("guest") == false)
		{
			StringBuilder builder = new StringBuilder(1024);
			String body = "<StudentHomework>";
			body += "<userID>" + userID + "</userID>";
			body += "<courseID>" + courseID + "</courseID>";
			body += "<begRecord>"+ begRecord+"</begRecord>";
			body += "<endRecord>"+ endRecord+"</endRecord>";
			body += "</StudentHomework>";
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + body.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			addTransaction(transactionID, transactionType, command, builder.toString());
		}
		return ret;
	}

	/**
	 * Records each homework and each submission from the reply through DbInterface, then requests
	 * question cards and answer cards for cached homework that still lacks them.
	 */
	public static void processGetStudentHomeworkListTransaction(NetPacket packet)
	{
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		int ret = 0;
		boolean error = false;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		ret = MyXml.parseMyXml(msg, rootList);

		if(ret == 0)
		{
			MyXml.MyXmlElement	root;
			for(int i=0;i<rootList.size() && error==false;i++)
			{
				root = rootList.get(i);
				// Only STUDENTHOMEWORKBODY elements with children are read.
				if(root.name.str.equals("STUDENTHOMEWORKBODY") && root.childList != null)
				{
					MyXml.MyXmlElement rootChild;
					for(int j=0;j<root.childList.size() && error==false;j++)
					{
						rootChild = root.childList.get(j);
						// The body holds two sections: STUDENTHOMEWORK with one line per homework,
						// and ASSIGNMENTHOMEWORKSUBMIT with one line per submission.
						if(rootChild.name.str.equals("STUDENTHOMEWORK"))
						{
							if(rootChild.childList != null)
							{
								MyXml.MyXmlElement element;
								for(int k=0;k<rootChild.childList.size() && error==false;k++)
								{
									element = rootChild.childList.get(k);
									if(element.name.str.equals("line") && element.childList != null)
									{
										MyXml.MyXmlElement	tmpElement;
										long homeworkID = 0;
										String homeworkName = "";
										long questionCardID = 0;
										long questionPaperID = 0;
										String questionPaperName = "";
										long courseID = 0;
										String courseName = "";
										long classID = 0;
										String className = "";
										long teacherID = 0;
										String teacherName = "";
										String assignmentTime = "";
										float fullScore = 0.0f;
										int pages = 0;
										String remark = "";
										// Fifteen fields from homeworkID to remark, one bit each
										// from 1<<0 through 1<<14.
										int validFlags = 0;
										for(int m=0;m<element.childList.size() && error==false;m++)
										{
											tmpElement = element.childList.get(m);
											if(tmpElement.name.str.equals("homeworkID"))
											{
												homeworkID = Long.parseLong(tmpElement.value.str);
												validFlags |= 1<<0;
											}
											else if(tmpElement.name.str.equals("homeworkName"))
											{
												homeworkName = tmpElement.value.str;
												validFlags |= 1<<1;
											}
											else if(tmpElement.name.str.equals("questionCardID"))
											{
												questionCardID = Long.parseLong(tmpElement.value.str);
												validFlags |= 1<<2;
											}
											else if(tmpElement.name.str.equals("questionPaperID"))
											{
												questionPaperID = Long.parseLong(tmpElement.value.str);
												validFlags |= 1<<3;
											}
											else if(tmpElement.name.str.equals("questionPaperName"))
											{
												questionPaperName = tmpElement.value.str;
												validFlags |= 1<<4;
											}
											else if(tmpElement.name.str.equals("courseID"))
											{
												courseID = Long.parseLong(tmpElement.value.str);
												validFlags |= 1<<5;
											}
											else if(tmpElement.name.str.equals("courseName"))
											{
												courseName = tmpElement.value.str;
												validFlags |= 1<<6;
											}
											else if(tmpElement.name.str.equals("classID"))
											{
												classID = Long.parseLong(tmpElement.value.str);
												validFlags |= 1<<7;
											}
											else if(tmpElement.name.str.equals("className"))
											{
												className = tmpElement.value.str;
												validFlags |= 1<<8;
											}
											else if(tmpElement.name.str.equals("teacherID"))
											{
												teacherID = Long.parseLong(tmpElement.value.str);
												validFlags |= 1<<9;
											}
											else if(tmpElement.name.str.equals("teacherName"))
											{
												teacherName = tmpElement.value.str;
												validFlags |= 1<<10;
											}
											else if(tmpElement.name.str.equals("assignmentTime"))
											{
												assignmentTime = tmpElement.value.str;
												validFlags |= 1<<11;
											}
											else if(tmpElement.name.str.equals("fullScore"))
											{
												fullScore = Float.parseFloat(tmpElement.value.str);
												validFlags |= 1<<12;
											}
											else if(tmpElement.name.str.equals("pages"))
											{
												pages = Integer.parseInt(tmpElement.value.str);
												validFlags |= 1<<13;
											}
											else if(tmpElement.name.str.equals("remark"))
											{
												remark = tmpElement.value.str;
												validFlags |= 1<<14;
											}
										}
										// All fifteen bits must be set, a full mask of 0x7FFF. A
										// line without remark stops at 0x3FFF and rejects itself
										// and every line after it.
										if((validFlags & (1<<0)) != 0 && (validFlags & (1<<1)) != 0 && (validFlags & (1<<2)) != 0 && (validFlags & (1<<3)) != 0 && (validFlags & (1<<4)) != 0 && (validFlags & (1<<5)) != 0 && (validFlags & (1<<6)) != 0 && (validFlags & (1<<7)) != 0 && (validFlags & (1<<8)) != 0 && (validFlags & (1<<9)) != 0 && (validFlags & (1<<10)) != 0 && (validFlags & (1<<11)) != 0 && (validFlags & (1<<12)) != 0 && (validFlags & (1<<13)) != 0 && (validFlags & (1<<14)) != 0)
										{
											DbInterface.DbHomework homework = null;
											// addHomework takes no list argument, unlike the add
											// calls in the other handlers. A null result stops
											// parsing of the lines after it.
											homework = DbInterface.addHomework(homeworkID, homeworkName, questionCardID, questionPaperID, questionPaperName, courseID, courseName, classID, className, teacherID, teacherName, assignmentTime, fullScore, pages, remark);
											if(homework == null)
											{
												error = true;
											}
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkListTransaction invalid packet");
											error = true;
										}

									}
								}
							}
						}
						else if(rootChild.name.str.equals("ASSIGNMENTHOMEWORKSUBMIT") && rootChild.childList != null)
						{
							// Submission lines need seven fields: homework and user IDs, name,
							// student ID, score, state and submit time, a full mask of 0x7F.
							MyXml.MyXmlElement element;
							for(int k=0;k<rootChild.childList.size() && error==false;k++)
							{
								element = rootChild.childList.get(k);
								if(element.name.str.equals("line") && element.childList != null)
								{
									long homeworkID = 0;
									long userID = 0;
									String userName = "";
									String studentID = "";
									float score = 0.0f;
									int state = 0;
									String submitTime = "";
									int validFlags = 0;
									MyXml.MyXmlElement	tmpElement;
									for(int m=0;m<element.childList.size() && error==false;m++)
									{
										tmpElement = element.childList.get(m);
										if(tmpElement.name.str.equals("homeworkID"))
										{
											homeworkID = Long.parseLong(tmpElement.value.str);
											validFlags |= 1<<0;
										}
										else if(tmpElement.name.str.equals("userID"))
										{
											userID = Long.parseLong(tmpElement.value.str);
											validFlags |= 1<<1;
										}
										else if(tmpElement.name.str.equals("userName"))
										{
											userName = tmpElement.value.str;
											validFlags |= 1<<2;
										}
										else if(tmpElement.name.str.equals("studentID"))
										{
											studentID = tmpElement.value.str;
											validFlags |= 1<<3;
										}
										else if(tmpElement.name.str.equals("score"))
										{
											score = Float.parseFloat(tmpElement.value.str);
											validFlags |= 1<<4;
										}
										else if(tmpElement.name.str.equals("state"))
										{
											state = Integer.parseInt(tmpElement.value.str);
											validFlags |= 1<<5;
										}
										else if(tmpElement.name.str.equals("submitTime"))
										{
											submitTime = tmpElement.value.str;
											validFlags |= 1<<6;
										}

									}
									if((validFlags & (1<<0)) != 0 && (validFlags & (1<<1)) != 0 && (validFlags & (1<<2)) != 0 && (validFlags & (1<<3)) != 0 && (validFlags & (1<<4)) != 0 && (validFlags & (1<<5)) != 0 && (validFlags & (1<<6)) != 0)
									{
										DbInterface.DbHomeworkSubmit homeworkSubmit;
										// Each complete line becomes a submission through
										// addHomeworkSubmit. A null result stops the remaining
										// lines.
										homeworkSubmit = DbInterface.addHomeworkSubmit(homeworkID, userID, userName, studentID, score, state, submitTime);
										if(homeworkSubmit == null)
										{
											error = true;
										}
									}
									else
									{
										System.out.println("ERROR at processGetStudentHomeworkListTransaction invalid packet");
										error = true;
									}
								}
							}
						}
					}
				}
			}
		}
		// Everything from here runs even after a parse failure. Cached homework that still lacks
		// cards gets requests even when this reply added nothing.
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
		ArrayList<Long> questionCardIDList = new ArrayList<Long>();
		ArrayList<Long> homeworkIDList = new ArrayList<Long>();
		DbInterface.DbHomework homework = null;
		DbInterface.DbHomeworkSubmit	homeworkSubmit = null;

		// One hold of the write lock covers the scans, the new requests and the state changes.
		// Another thread holding the same lock therefore cannot queue the same cards twice.
		homeworkLock.writeLock().lock();

		// A homework goes into the answer-card request if any of its submissions has
		// getAnswerCardState 0 or 3. break adds each homework ID at most once. Two submissions in
		// states 2 and 3 add the homework's ID once.
		for(int i=0;i<homeworkList.size();i++)
		{
			homework = homeworkList.get(i);
			for(int j=0;j<homework.homeworkSubmitList.size();j++)
			{
				homeworkSubmit = homework.homeworkSubmitList.get(j);
				if(homeworkSubmit.getAnswerCardState == 0 || homeworkSubmit.getAnswerCardState == 3)
				{
					homeworkIDList.add(Long.valueOf(homework.homeworkID));
					break;
				}
			}
		}

		// Runs separately from the answer-card scan above, because card requests go out one per
		// homework rather than in one shared request.
		for(int i=0;i<homeworkList.size();i++)
		{
			homework = homeworkList.get(i);
			// One question card request is built per homework, each with its own list (the request
			// keeps it to mark the failed card).
			if(homework.getQuestionCardState == 0 || homework.getQuestionCardState == 3)
			{
				// States 0 and 3 trigger a request, and the state then becomes 1. On the next
				// reply a homework in state 1 or 2 is skipped, so its card is not requested twice.
				questionCardIDList = new ArrayList<Long>();
				questionCardIDList.add(Long.valueOf(homework.questionCardID));
				buildGetHomeworkQuestionCardInfoTransaction(homework, questionCardIDList);
				// Set after the request is queued. The builder returns 0 even for a guest, so the
				// state becomes 1 on both paths.
				homework.getQuestionCardState = 1;
			}
		}



		// A shared answer-card request is built only when at least one homework has a submission
		// in state 0 or 3.
		if(homeworkIDList.size() > 0)
		{
			// One request covers every qualifying homework for the logged-in user, page 0. The
			// builder always returns 0, so the block below always runs, even for a guest.
			ret = buildGetStudentHomeworkQuestionAnswerCardTransaction(homeworkIDList, NetInterface.userID, 0);
			if(ret == 0)
			{
				// Marks every submission in state 0 or 3 as 1, covering all the submissions the
				// request above was built for.
				for(int i=0;i<homeworkList.size();i++)
				{
					homework = homeworkList.get(i);
					for(int j=0;j<homework.homeworkSubmitList.size();j++)
					{
						homeworkSubmit = homework.homeworkSubmitList.get(j);
						if(homeworkSubmit.getAnswerCardState == 0 || homeworkSubmit.getAnswerCardState == 3)
						{
							homeworkSubmit.getAnswerCardState = 1;
						}
					}
				}
			}
		}


		homeworkLock.writeLock().unlock();

		// The entry goes to MyHandler and stays in transactionList.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if(trans != null)
		{
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
		}
	}

	/**
	 * Asks for the answer cards of the listed homework for one user and page. The list object
	 * itself goes in param1, so the caller must not change it afterwards. The reply handler marks
	 * exactly these homework entries done or failed.
	 */
	public static int buildGetStudentHomeworkQuestionAnswerCardTransaction(ArrayList<Long> homeworkIDList, long userID, int pageNO)
	{
		int ret = 0;
		int transactionID = 0;
		int transactionType = 1;
		String command = "GETSTUDENTHOMEWORKQUESTIONANSWERCARD";

		// The number is drawn even when a guest gets nothing queued.
		transactionID = getTransactionID();

		if(NetInterface.userAccount.equals("guest") == false)
		{
			StringBuilder sbBody = new StringBuilder(1024);
			sbBody.append("<StudentHomeworkQuestionAnswerCard>");
			// The count comes before the ID tags. An empty list sends a count of 0 and no
			// homeworkID tags.
			sbBody.append("<homeworkIDLen>" + homeworkIDList.size() + "</homeworkIDLen>");
			for(int i=0;i<homeworkIDList.size();i++)
			{
				sbBody.append("<homeworkID>" + String.valueOf(homeworkIDList.get(i)) + "</homeworkID>");
			}
			sbBody.append("<userID>" + userID + "</userID>");
			sbBody.append("<pageNO>" + pageNO + "</pageNO>");
			sbBody.append("</StudentHomeworkQuestionAnswerCard>");
			String body = sbBody.toString();
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + body.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			// Only param1 is filled; the other slots are null.
			addTransactionWithParam(transactionID, transactionType, command, builder.toString(), homeworkIDList, null, null, null);
		}
		return ret;
	}

	public static void processGetStudentHomeworkQuestionAnswerCardTransaction(NetPacket inPktRes)
	{
//		ANSWERCARDBODY
//			ANSWERCARD
//				line
//					homeworkID 作业ID 
//					answerUserID 作答用户ID 
//					questionAnswerID 作答ID 
//					questionCardID 题卡ID 
//					pageNO 页码
//			ANSWERCARDLINE
//				line
//					questionCardLineID 题卡行ID 
//					questionAnswerID 作答ID 
//					questionCardID 题卡ID 
//					itemType 行题目ID 
//					pageNO 页码 
//					begLineNO 开始行号 
//					endLineNO 结束行号 
//					realAreaLeft 真实区域相对于父区域的X坐标 
//					realAreaTop 真实区域相对于父区域的Y坐标 
//					realAreaWidth 真实区域宽度
//					realAreaHeight 真实区域高度
//			ANSWERCARDITEM
//				line
//					questionCardItemID 题卡题目ID 
//					questionCardLineID 题卡行ID 
//					questionAnswerID 作答ID 
//					realAreaLeft 真实区域相对于父区域的X坐标 
//					realAreaTop 真实区域相对于父区域的Y坐标 
//					realAreaWidth 真实区域宽度
//					realAreaHeight 真实区域高度
//					isCorrect 是否正确
//					score 分数
//					itemSeq 题目序号
//			ANSWERCARDSELECT
//				line
//					questionCardSelectID 题卡选项ID 
//					questionCardItemID 题卡题目ID 
//					questionCardLineID 题卡行ID 
//					questionAnswerID 作答ID 
//					realAreaCenterX 真实区域中心的相对于父区域的X坐标 
//					realAreaCenterY 真实区域中心的相对于父区域的Y坐标 
//					isSelected 是否选择
//					selectSeq 选择序号
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		// Rows are first gathered into four flat lists. They are linked into the cache only if the
		// whole reply parses without a rejected row.
		ArrayList<DbInterface.DbHomeworkAnswerCard> answerCardList = new ArrayList<DbInterface.DbHomeworkAnswerCard>();
		ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
		ArrayList<DbInterface.DbQuestionAnswerItem> answerItemList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
		ArrayList<DbInterface.DbQuestionAnswerSelect> answerSelectList = new ArrayList<DbInterface.DbQuestionAnswerSelect>();
			
		// Any nonzero value stops the loops and sends the reply down the failure path below.
		int errorState = 0;

		
		// Any status other than 200 marks the requested homework as failed and removes the entry
		// without reading the body. With no entry there is nothing to mark, and the method
		// returns.
		if(!inPktRes.resCode.str.equals("200"))
		{
			Transaction trans = getTransaction(((NetPacket.PacketTrans)inPktRes.transHdr.additional).transID);
			if(trans == null)
			{
				return;
			}			
			// Casts param1 back to the list that
			// buildGetStudentHomeworkQuestionAnswerCardTransaction stored. The variable name is
			// used as it stands.
			@SuppressWarnings("unchecked")
			ArrayList<Long> homeowrkIDList = (ArrayList<Long>)trans.param1;	
			DbInterface.setGetHomeworkSubmitAnswerCardError(homeowrkIDList);
			Transaction.delTransaction(trans.transactionID);
			return;
		}
		// The body bytes are copied out of the packet before parsing, as in the other handlers.
		byte [] msg = new byte[inPktRes.body.len];
		CommFuncs.memcpy(inPktRes.msg, msg, inPktRes.body.offset, inPktRes.body.len);
		int ret = -1;
		ret = MyXml.parseMyXml(msg, rootList);
		// A failed parse skips all four sections and sets errorState below.
		if(ret == 0)
		{
			for(int i = 0; i < rootList.size() && errorState == 0; i++)
			{
				MyXml.MyXmlElement root = rootList.get(i);
				if(root.name.str.equals("ANSWERCARDBODY") && root.childList != null)
				{
					for(int j = 0; j < root.childList.size() && errorState == 0; j++)
					{
						MyXml.MyXmlElement element = root.childList.get(j);
						if(element.name.str.equals("ANSWERCARD"))
						{
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									if(child.name.str.equals("line") && child.childList != null)
									{
										long homeworkID = 0;  
										long answerUserID = 0;  
										long questionAnswerID = 0;  
										long questionCardID = 0;  
										int pageNO = 0; 
										long userID = 0;
										String userName = "";
										int answerType = 0;
										String answerTime = "";
										String saveFile = "";
										long fileSize = 0;
										String checkSum = "";
										// One bit per field. Twelve fields give a full mask of
										// 0xFFF.
										int flags = 0;
										// Fields are matched by name in any order, and unknown
										// names are ignored.
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("homeworkID")) 
											{
												homeworkID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("answerUserID")) 
											{
												answerUserID = Long.parseLong(son.value.str);
												flags |= 1 << 1;											
											}
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 2;											
											}
											else if (son.name.str.equals("questionCardID")) 
											{
												questionCardID = Long.parseLong(son.value.str);
												flags |= 1 << 3;											
											}
											else if (son.name.str.equals("pageNO")) 
											{
												pageNO = Integer.parseInt(son.value.str);
												flags |= 1 << 4;											
											}											
											else if (son.name.str.equals("userID")) 
											{
												userID = Long.parseLong(son.value.str);
												flags |= 1 << 5;											
											}											
											else if (son.name.str.equals("userName")) 
											{
												userName = son.value.str;
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("answerType")) 
											{
												answerType = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}											
											else if (son.name.str.equals("answerTime")) 
											{
												answerTime = son.value.str;
												flags |= 1 << 8;											
											}											
											else if (son.name.str.equals("saveFile")) 
											{
												saveFile = son.value.str;
												flags |= 1 << 9;											
											}
											else if (son.name.str.equals("fileSize")) 
											{
												fileSize = Long.parseLong(son.value.str);
												flags |= 1 << 10;											
											}
											else if (son.name.str.equals("checkSum")) 
											{
												checkSum = son.value.str;
												flags |= 1 << 11;											
											}
										}
										// A line missing any field is rejected, and so is the
										// whole reply.
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 &&
										   (flags & (1 << 8)) != 0 &&
										   (flags & (1 << 9)) != 0 &&
										   (flags & (1 << 10)) != 0 &&
										   (flags & (1 << 11)) != 0 )
										{	//<line>
											//	<homeworkID>1</homeworkID>
											//	<answerUserID>1</answerUserID>
											//	<questionAnswerID>203</questionAnswerID>
											//	<questionCardID>11</questionCardID>
											//	<pageNO>1</pageNO>
											//  <userID>xxx</userID>
            								//  <userName>xxx</userName>
                							//  <answerType>xxx</answerType>
                							//  <answerTime>xxx</answerTime>
                							//  <saveFile>xxx</saveFile>
                							//  <fileSize>xxxx</fileSize>
                							//  <checkSum>xxxxx</checkSum>
                						   // </line>									 
											DbInterface.DbHomeworkAnswerCard answerCard = DbInterface.addDbHomeworkAnswerCard(answerCardList, 
													homeworkID, answerUserID, questionAnswerID, questionCardID, pageNO,
													userID, userName, answerType, answerTime, saveFile,
													fileSize, checkSum);
											// A null from the add call also fails the reply.
											if(answerCard == null)
											{
												errorState = 1;
											}
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet1");
											errorState = 1;
											// Leaves the line loop at once. errorState then stops
											// the outer loops too.
											break;
										}
									}
								}
							}
						}
						else if(element.name.str.equals("ANSWERCARDLINE"))
						{							
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									if(child.name.str.equals("line") && child.childList != null)
									{
										long questionCardLineID = 0;
								    	long questionAnswerID = 0;
								    	long questionCardID = 0;
								    	int itemType = 0;
								    	int pageNO = 0;
								    	int begLineNO = 0;
								    	int endLineNO = 0;
								    	int realAreaLeft = 0;
								    	int realAreaTop = 0;
								    	int realAreaWidth = 0;
								    	int realAreaHeight = 0;
										int flags = 0;
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("questionCardLineID")) 
											{
												questionCardLineID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 1;											
											}
											else if (son.name.str.equals("questionCardID")) 
											{
												questionCardID = Long.parseLong(son.value.str);
												flags |= 1 << 2;											
											}
											else if (son.name.str.equals("itemType")) 
											{
												itemType = Integer.parseInt(son.value.str);
												flags |= 1 << 3;											
											}											
											else if (son.name.str.equals("pageNO")) 
											{
												pageNO = Integer.parseInt(son.value.str);
												flags |= 1 << 4;											
											}
											else if (son.name.str.equals("begLineNO")) 
											{
												begLineNO = Integer.parseInt(son.value.str);
												flags |= 1 << 5;											
											}											
											else if (son.name.str.equals("endLineNO")) 
											{
												endLineNO = Integer.parseInt(son.value.str);
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("realAreaLeft")) 
											{
												realAreaLeft = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}											
											else if (son.name.str.equals("realAreaTop")) 
											{
												realAreaTop = Integer.parseInt(son.value.str);
												flags |= 1 << 8;											
											}
											else if (son.name.str.equals("realAreaWidth")) 
											{
												realAreaWidth = Integer.parseInt(son.value.str);
												flags |= 1 << 9;											
											}
											else if (son.name.str.equals("realAreaHeight")) 
											{
												realAreaHeight = Integer.parseInt(son.value.str);
												flags |= 1 << 10;											
											}
										}
										// Line rows need all eleven fields, a full mask of 0x7FF.
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 &&
										   (flags & (1 << 8)) != 0 &&
										   (flags & (1 << 9)) != 0 &&
										   (flags & (1 << 10)) != 0)
										{   //<line>
											//   <questionCardLineID>1</questionCardLineID> 
											//   <questionAnswerID>203</questionAnswerID>
											//   <questionCardID>11</questionCardID>
											//   <itemType>1</itemType>
											//   <pageNO>1</pageNO>
											//   <begLineNO>5</begLineNO>
											//   <endLineNO>10</endLineNO>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>100</realAreaTop>
											//   <realAreaWidth>400</realAreaWidth>
											//   <realAreaHeight>200</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardLineID>2</questionCardLineID> 
											//   <questionAnswerID>203</questionAnswerID>
											//   <questionCardID>11</questionCardID>
											//   <itemType>2</itemType>
											//   <pageNO>2</pageNO>
											//   <begLineNO>15</begLineNO>
											//   <endLineNO>10</endLineNO>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>300</realAreaTop>
											//   <realAreaWidth>400</realAreaWidth>
											//   <realAreaHeight>200</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardLineID>3</questionCardLineID> 
											//   <questionAnswerID>203</questionAnswerID>
											//   <questionCardID>11</questionCardID>
											//   <itemType>1</itemType>
											//   <pageNO>3</pageNO>
											//   <begLineNO>25</begLineNO>
											//   <endLineNO>10</endLineNO>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>500</realAreaTop>
											//   <realAreaWidth>400</realAreaWidth>
											//   <realAreaHeight>200</realAreaHeight>
											//</line>
											DbInterface.DbQuestionAnswerLine answerLine = DbInterface.addDbQuestionAnswerLine(answerLineList, 
													questionCardLineID, questionAnswerID, questionCardID, itemType, pageNO,
													begLineNO, endLineNO, realAreaLeft,
													realAreaTop, realAreaWidth, realAreaHeight);
											// A null from addDbQuestionAnswerLine fails the reply.
											if(answerLine == null)
											{
												errorState = 1;
											}
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet2");
											errorState = 1;
											break;
										}
									}
								}
							}
						}
						else if(element.name.str.equals("ANSWERCARDITEM"))
						{							
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									if(child.name.str.equals("line") && child.childList != null)
									{
										long questionCardItemID = 0;
										long questionCardLineID = 0;
										long questionAnswerID = 0;
										int realAreaLeft = 0;
										int realAreaTop = 0;
										int realAreaWidth = 0;
										int realAreaHeight = 0;
										int isCorrect = 0;
										float score = 0.0F;
										int itemSeq = 0;										
										int flags = 0;
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("questionCardItemID")) 
											{
												questionCardItemID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("questionCardLineID")) 
											{
												questionCardLineID = Long.parseLong(son.value.str);
												flags |= 1 << 1;
											}											
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 2;											
											}
											else if (son.name.str.equals("realAreaLeft")) 
											{
												realAreaLeft = Integer.parseInt(son.value.str);
												flags |= 1 << 3;											
											}											
											else if (son.name.str.equals("realAreaTop")) 
											{
												realAreaTop = Integer.parseInt(son.value.str);
												flags |= 1 << 4;
											}											
											else if (son.name.str.equals("realAreaWidth")) 
											{
												realAreaWidth = Integer.parseInt(son.value.str);
												flags |= 1 << 5;											
											}
											else if (son.name.str.equals("realAreaHeight")) 
											{
												realAreaHeight = Integer.parseInt(son.value.str);
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("isCorrect")) 
											{
												isCorrect = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}
											else if (son.name.str.equals("score")) 
											{
												score = Float.parseFloat(son.value.str);
												flags |= 1 << 8;											
											}
											else if (son.name.str.equals("itemSeq")) 
											{
												itemSeq = Integer.parseInt(son.value.str);
												flags |= 1 << 9;											
											}
										}
										// Item rows need ten fields including isCorrect and score,
										// a full mask of 0x3FF.
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 &&
										   (flags & (1 << 8)) != 0 &&
										   (flags & (1 << 9)) != 0 )
										{   //<line>
											//   <questionCardItemID>1</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>100</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
										
											//<line>
											//   <questionCardItemID>2</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>150</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
																						
											//<line>
											//   <questionCardItemID>3</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>200</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>4</questionCardItemID>
											//   <questionCardLineID>2</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>300</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>5</questionCardItemID>
											//   <questionCardLineID>2</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>350</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											    
											//<line>
											//   <questionCardItemID>6</questionCardItemID>
											//   <questionCardLineID>2</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>400</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
										
											//<line>
											//   <questionCardItemID>7</questionCardItemID>
											//   <questionCardLineID>3</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>500</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>8</questionCardItemID>
											//   <questionCardLineID>3</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>550</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
											
											//<line>
											//   <questionCardItemID>9</questionCardItemID>
											//   <questionCardLineID>3</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaLeft>100</realAreaLeft>
											//   <realAreaTop>600</realAreaTop>
											//   <realAreaWidth>200</realAreaWidth>
											//   <realAreaHeight>100</realAreaHeight>
											//</line>
										    DbInterface.DbQuestionAnswerItem answerItem = DbInterface.addDbQuestionAnswerItem(answerItemList, 
											    questionCardItemID, questionCardLineID, questionAnswerID, realAreaLeft, realAreaTop, realAreaWidth,	realAreaHeight, isCorrect,score, itemSeq); 
											// A null from addDbQuestionAnswerItem fails the reply.
											if(answerItem == null)
										    {
											    errorState = 1;
										    }
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet3");
											errorState = 1;
											break;
										}
									}
								}
							}
						}
						else if(element.name.str.equals("ANSWERCARDSELECT"))
						{							
							if(element.childList != null)
							{
								for(int k = 0; k < element.childList.size() && errorState == 0; k++)
								{
									MyXml.MyXmlElement child = element.childList.get(k);
									if(child.name.str.equals("line") && child.childList != null)
									{
										long questionCardSelectID = 0;
										long questionCardItemID = 0;
										long questionCardLineID = 0;
										long questionAnswerID = 0;
										int realAreaCenterX = 0;
										int realAreaCenterY = 0;
										int isSelected = 0;
										int selectSeq = 0;
										int flags = 0;
										for (int kk = 0; kk < child.childList.size() && errorState == 0; kk++) 
										{
											MyXml.MyXmlElement son = child.childList.get(kk);
											if (son.name.str.equals("questionCardSelectID")) 
											{
												questionCardSelectID = Long.parseLong(son.value.str);
												flags |= 1 << 0;
											}											
											else if (son.name.str.equals("questionCardItemID")) 
											{
												questionCardItemID = Long.parseLong(son.value.str);
												flags |= 1 << 1;
											}											
											else if (son.name.str.equals("questionCardLineID")) 
											{
												questionCardLineID = Long.parseLong(son.value.str);
												flags |= 1 << 2;
											}											
											else if (son.name.str.equals("questionAnswerID")) 
											{
												questionAnswerID = Long.parseLong(son.value.str);
												flags |= 1 << 3;											
											}
											else if (son.name.str.equals("realAreaCenterX")) 
											{
												realAreaCenterX = Integer.parseInt(son.value.str);
												flags |= 1 << 4;											
											}											
											else if (son.name.str.equals("realAreaCenterY")) 
											{
												realAreaCenterY = Integer.parseInt(son.value.str);
												flags |= 1 << 5;
											}											
											else if (son.name.str.equals("isSelected")) 
											{
												isSelected = Integer.parseInt(son.value.str);
												flags |= 1 << 6;											
											}
											else if (son.name.str.equals("selectSeq")) 
											{
												selectSeq = Integer.parseInt(son.value.str);
												flags |= 1 << 7;											
											}
										}
										// Select rows need eight fields, a full mask of 0xFF.
										if((flags & (1 << 0)) != 0 &&
										   (flags & (1 << 1)) != 0 &&
										   (flags & (1 << 2)) != 0 &&
										   (flags & (1 << 3)) != 0 &&
										   (flags & (1 << 4)) != 0 &&
										   (flags & (1 << 5)) != 0 &&
										   (flags & (1 << 6)) != 0 &&
										   (flags & (1 << 7)) != 0 )
										{   //<line>
											//   <questionCardSelectID>1</questionCardSelectID>
											//   <questionCardItemID>1</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>150</realAreaCenterX>
											//   <realAreaCenterY>150</realAreaCenterY>
											//   <isSelected>0</isSelected>
											//   <selectSeq>0</selectSeq>
											//</line>
										
											//<line>
											//   <questionCardSelectID>2</questionCardSelectID>
											//   <questionCardItemID>1</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>250</realAreaCenterX>
											//   <realAreaCenterY>150</realAreaCenterY>
											//   <isSelected>1</isSelected>
											//   <selectSeq>0</selectSeq>
											//</line>																						
											    
											//<line>
											//   <questionCardSelectID>3</questionCardSelectID>
											//   <questionCardItemID>2</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>150</realAreaCenterX>
											//   <realAreaCenterY>200</realAreaCenterY>
											//   <isSelected>1</isSelected>
											//   <selectSeq>1</selectSeq>
											//</line>
										
											//<line>
											//   <questionCardSelectID>4</questionCardSelectID>
											//   <questionCardItemID>2</questionCardItemID>
											//   <questionCardLineID>1</questionCardLineID>
											//   <questionAnswerID>203</questionAnswerID>
											//   <realAreaCenterX>250</realAreaCenterX>
											//   <realAreaCenterY>200</realAreaCenterY>
											//   <isSelected>0</isSelected>
											//   <selectSeq>1</selectSeq>
											//</line>
											DbInterface.DbQuestionAnswerSelect answerSelect = DbInterface.addDbQuestionAnswerSelect(answerSelectList,
													questionCardSelectID, questionCardItemID, questionCardLineID, questionAnswerID, 
													realAreaCenterX, realAreaCenterY, isSelected, selectSeq);
											// A null from addDbQuestionAnswerSelect fails the
											// reply.
											if(answerSelect == null)
											{
												errorState = 1;
											}
										}
										else
										{
											System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet4");
											errorState = 1;
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// A failed parse counts as a failed reply, so the requested homework is marked failed
			// below.
			errorState = 1;			
		}
		MyXml.printfMyXml(msg, rootList);

		MyXml.freeMyXml(rootList);

		// The entry is looked up only after parsing. If it is already gone, the parsed rows are
		// thrown away.
		Transaction trans = getTransaction(((NetPacket.PacketTrans)inPktRes.transHdr.additional).transID);	
		// Success requires a clean parse. The flat lists are used only on this branch.
		if(errorState == 0)
		{
			if(trans != null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Long> homeowrkIDList = (ArrayList<Long>)trans.param1;	
				// Order matters. The four lists go to caculateQuestionAnswerInfo first, then
				// relationHomeworkSubmitAnswerCard attaches the cards, and only then are the
				// requested homework marked OK.
				DbInterface.caculateQuestionAnswerInfo(answerCardList, answerLineList, answerItemList, answerSelectList);
				DbInterface.relationHomeworkSubmitAnswerCard(answerCardList);
				DbInterface.setGetHomeworkSubmitAnswerCardOK(homeowrkIDList);
			}												
		}
		else
		{
			if(trans != null)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Long> homeowrkIDList = (ArrayList<Long>)trans.param1;	
			    DbInterface.setGetHomeworkSubmitAnswerCardError(homeowrkIDList);	
			}
		}
		// The entry is removed after success and after failure alike.
		if(trans != null)
		{
			Transaction.delTransaction(trans.transactionID);
		}		
	}
    
    /*发送命令:提交作业*/
    public static int buildCommitHomeworkSubmitTransaction(DbInterface.DbHomework homework,DbInterface.DbHomeworkSubmit homeworkSubmit,int pageNO)
    {
        // Drawn before the guest check, so a guest uses up a number.
        int transactionID = getTransactionID();
        int transactionType;
        String command;
        
        DbInterface.DbQuestionAnswer questionAnswerOriginal = null;
        DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
        
        /*游客登录*/
        if(NetInterface.userAccount.equals("guest"))
        {
            return 0;
        }
        
        transactionType = 1;
        command = "COMMITHOMEWORKSUBMIT";
        
        /*更新数据状态*/
        homeworkLock.writeLock().lock();
        
        // Finds the answer card whose pageNO matches, and the first match wins. With no match, -1
        // is returned and no state has been changed yet.
        DbInterface.DbHomeworkAnswerCard homeworkAnswerCard = null;
        for(int i = 0;i < homeworkSubmit.answerCardList.size();i++)
        {
            if(homeworkSubmit.answerCardList.get(i).pageNO == pageNO)
            {
                homeworkAnswerCard = homeworkSubmit.answerCardList.get(i);
                break;
            }
        }
        
        // Releases the write lock on every early return, because no finally block does it.
        if(homeworkAnswerCard == null)
        {
            homeworkLock.writeLock().unlock();
            return -1;
        }
        
        // Set to 1 before the checks. Each failing check below moves it to 3, which
        // reCommitHomeworkSubmitTransaction accepts as a page needing a full new commit.
        homeworkAnswerCard.uploadDataState = 1;
        
        // answerType 1 is taken as the original answer and 2 as the adjusted one. If several
        // answers share a type, the last one wins. Both must be present.
        for(int j = 0;j < homeworkAnswerCard.questionAnswerList.size();j++)
        {
            if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 1)
            {
                questionAnswerOriginal = homeworkAnswerCard.questionAnswerList.get(j);
            }
            else if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 2)
            {
                questionAnswerAdjust = homeworkAnswerCard.questionAnswerList.get(j);
            }
        }
        
        // With either answer missing, the page goes to state 3 and -1 is returned.
        if((questionAnswerOriginal == null)||(questionAnswerAdjust == null))
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }

        /*FileSizes*/
        questionAnswerOriginal.fileSize = CommFuncs.getFileSize(questionAnswerOriginal.localFile);
        // A measured size of 0 fails the commit. The size is stored back into the answer record as
        // well as written into the body.
        if(questionAnswerOriginal.fileSize == 0)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }
        /*CheckSum*/
        questionAnswerOriginal.checkSum = CommFuncs.getFileChecksum(questionAnswerOriginal.localFile);
        // A null checksum also fails the commit, and the page goes to state 3.
        if(questionAnswerOriginal.checkSum == null)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }   
        
        /*FileSizes*/
        questionAnswerAdjust.fileSize = CommFuncs.getFileSize(questionAnswerAdjust.localFile);
        // The adjusted file goes through the same size and checksum checks as the original.
        if(questionAnswerAdjust.fileSize == 0)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        }
        /*CheckSum*/
        questionAnswerAdjust.checkSum = CommFuncs.getFileChecksum(questionAnswerAdjust.localFile);
        if(questionAnswerAdjust.checkSum == null)
        {
            homeworkAnswerCard.uploadDataState = 3;
            homeworkLock.writeLock().unlock();
            return -1;
        } 

        /*内容*/
        StringBuilder xmlBuilder = new StringBuilder(4096);//新建StringBuilder
        // Body layout: HomeworkSubmit with homework, user and page; then QuestionAnswerOriginal
        // with file details only; then QuestionAnswerAdjust with file details followed by every
        // line, item and select of the card.
        xmlBuilder.append("<CommitHomeworkSubmitBody>");
        xmlBuilder.append("<HomeworkSubmit>");
        // homeworkID comes from the homework argument and userID from the submission, so the two
        // must belong together.
        xmlBuilder.append("<homeworkID>" + homework.homeworkID + "</homeworkID>");
        xmlBuilder.append("<userID>" + homeworkSubmit.userID + "</userID>");
        xmlBuilder.append("<pageNO>" + pageNO + "</pageNO>");
        xmlBuilder.append("</HomeworkSubmit>");
        xmlBuilder.append("<QuestionAnswer>");
        
        /*原始作业*/
        xmlBuilder.append("<QuestionAnswerOriginal>");
        xmlBuilder.append("<questionCardID>" + questionAnswerOriginal.questionCardID + "</questionCardID>");
        xmlBuilder.append("<answerType>" + questionAnswerOriginal.answerType + "</answerType>");
        xmlBuilder.append("<fileSize>" + questionAnswerOriginal.fileSize + "</fileSize>");
        xmlBuilder.append("<checkSum>" + questionAnswerOriginal.checkSum + "</checkSum>");
        xmlBuilder.append("</QuestionAnswerOriginal>");
        
        /*调整后的作业*/
        xmlBuilder.append("<QuestionAnswerAdjust>");
        xmlBuilder.append("<questionCardID>" + questionAnswerAdjust.questionCardID + "</questionCardID>");
        xmlBuilder.append("<answerType>" + questionAnswerAdjust.answerType + "</answerType>");
        xmlBuilder.append("<fileSize>" + questionAnswerAdjust.fileSize + "</fileSize>");
        xmlBuilder.append("<checkSum>" + questionAnswerAdjust.checkSum + "</checkSum>");
        
        // Items follow their line's closing QuestionAnswerLine tag instead of nesting inside it,
        // and selects follow their item's closing tag. The line and item IDs repeated in each
        // entry are what relate them.
        for(int j = 0;j < homeworkAnswerCard.questionAnserLineList.size();j++)
        {
            DbInterface.DbQuestionAnswerLine questionAnswerLine = homeworkAnswerCard.questionAnserLineList.get(j);
            xmlBuilder.append("<QuestionAnswerLine>");
            
            xmlBuilder.append("<questionCardLineID>" + questionAnswerLine.questionCardLineID + "</questionCardLineID>");
            xmlBuilder.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft + "</realAreaLeft>");
            xmlBuilder.append("<realAreaTop>" + questionAnswerLine.realAreaTop + "</realAreaTop>");
            xmlBuilder.append("<realAreaWidth>" + questionAnswerLine.realAreaWidth + "</realAreaWidth>");
            xmlBuilder.append("<realAreaHeight>" + questionAnswerLine.realAreaHeight + "</realAreaHeight>");
            
            xmlBuilder.append("</QuestionAnswerLine>");
            
            // Items are written in the order of questionAnserItemList, with all of one line's
            // items before the next line.
            for(int k = 0;k < questionAnswerLine.questionAnserItemList.size();k++)
            {
                DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList.get(k);
                xmlBuilder.append("<QuestionAnswerItem>");
                
                xmlBuilder.append("<questionCardItemID>" + questionAnswerItem.questionCardItemID + "</questionCardItemID>");
                xmlBuilder.append("<questionCardLineID>" + questionAnswerItem.questionCardLineID + "</questionCardLineID>");
                xmlBuilder.append("<realAreaLeft>" + questionAnswerItem.realAreaLeft + "</realAreaLeft>");
                xmlBuilder.append("<realAreaTop>" + questionAnswerItem.realAreaTop + "</realAreaTop>");
                xmlBuilder.append("<realAreaWidth>" + questionAnswerItem.realAreaWidth + "</realAreaWidth>");
                xmlBuilder.append("<realAreaHeight>" + questionAnswerItem.realAreaHeight + "</realAreaHeight>");
                // isCorrect and score are sent for every item. itemSeq and selectSeq are not part
                // of this body.
                xmlBuilder.append("<isCorrect>" + questionAnswerItem.isCorrect + "</isCorrect>");
                xmlBuilder.append("<score>" + questionAnswerItem.score + "</score>");
                
                xmlBuilder.append("</QuestionAnswerItem>");
                
                // Selects are written in the order of each item's questionAnserSelectList.
                for(int m = 0;m < questionAnswerItem.questionAnserSelectList.size();m++)
                {
                    DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList.get(m);
                    xmlBuilder.append("<QuestionAnswerSelect>");
                    
                    xmlBuilder.append("<questionCardSelectID>" + questionAnswerSelect.questionCardSelectID + "</questionCardSelectID>");
                    xmlBuilder.append("<questionCardItemID>" + questionAnswerSelect.questionCardItemID + "</questionCardItemID>");
                    xmlBuilder.append("<questionCardLineID>" + questionAnswerSelect.questionCardLineID + "</questionCardLineID>");
                    xmlBuilder.append("<realAreaCenterX>" + questionAnswerSelect.realAreaCenterX + "</realAreaCenterX>");
                    xmlBuilder.append("<realAreaCenterY>" + questionAnswerSelect.realAreaCenterY + "</realAreaCenterY>");
                    xmlBuilder.append("<isSelected>" + questionAnswerSelect.isSelected + "</isSelected>");
                    
                    xmlBuilder.append("</QuestionAnswerSelect>");
                }
            }
        }
                    
        xmlBuilder.append("</QuestionAnswerAdjust>");
        
        xmlBuilder.append("</QuestionAnswer>");
        
        xmlBuilder.append("</CommitHomeworkSubmitBody>");
        
        // Released once the body is built, because only the body reads the shared answer records;
        // the header needs just the finished text.
        homeworkLock.writeLock().unlock();
       
        // The header needs the body's byte length, so it is written after the body is finished.
        StringBuilder strBuilder = new StringBuilder(1024);//新建StringBuilder
           
        /*GET命令*/
        strBuilder.append("GET MainServer HTTP/1.1\r\n");
        /*客户端类型*/
        strBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
        /*版本*/
        strBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
        /*命令*/
        strBuilder.append("Command: " + command + "\r\n");
        /*事务号*/
        strBuilder.append("Trans: " + transactionID + "\r\n");
        /*包内容类型*/
        strBuilder.append("ContentType: HTML\r\n");
        /*包内容长度*/
        strBuilder.append("ContentLength: " + xmlBuilder.toString().getBytes().length + "\r\n");
        // The empty CRLF line ends the header block; the body follows directly.
        strBuilder.append("\r\n");
        /*内容*/
        strBuilder.append(xmlBuilder);

        // The page number is boxed into param3. processCommitHomeworkSubmitTransaction casts it
        // back to Integer, so it must stay an Integer.
        addTransactionWithParam(transactionID, transactionType, command, strBuilder.toString(), homework, homeworkSubmit, pageNO, null);
        
        return 0;
    }
    
    /*重新发送命令:重新提交作业*/
    public static int reCommitHomeworkSubmitTransaction(DbInterface.DbHomework homework,DbInterface.DbHomeworkSubmit homeworkSubmit,int pageNO)
    {
        // Retries one page's commit. States 0 and 3 rebuild and resend the whole commit request.
        // Any other state means the commit request itself was already made, so only answer files
        // in uploadFileState 3 are queued again with StFileTrans.addFileTrans.
        StringBuilder strBuilder;
        StringBuilder xmlBuilder;
        int transactionID;
        int transactionType;
        String command;
        DbInterface.DbQuestionAnswer questionAnswerOriginal = null;
        DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
        
        /*更新数据状态*/
        homeworkLock.writeLock().lock();
        
        // The page lookup is the same as in buildCommitHomeworkSubmitTransaction, and the first
        // pageNO match wins.
        DbInterface.DbHomeworkAnswerCard homeworkAnswerCard = null;
        for(int i = 0;i < homeworkSubmit.answerCardList.size();i++)
        {
            if(homeworkSubmit.answerCardList.get(i).pageNO == pageNO)
            {
                homeworkAnswerCard = homeworkSubmit.answerCardList.get(i);
                break;
            }
        }
        
        // With no card for the page, the lock is released and -1 is returned.
        if(homeworkAnswerCard == null)
        {
            homeworkLock.writeLock().unlock();
            return -1;
        }
        
        // A card in state 2 goes straight to the file retry branch. A card in state 3 gets a new
        // transaction number and a rebuilt body.
        if((homeworkAnswerCard.uploadDataState == 0)
            ||(homeworkAnswerCard.uploadDataState == 3))
        {
            // A new number is drawn only on the rebuild path.
            transactionID = getTransactionID();
            transactionType = 1;
            command = "COMMITHOMEWORKSUBMIT";

            // Marks the page in progress again before the answer and file checks, as the first
            // commit did.
            homeworkAnswerCard.uploadDataState = 1;

            for(int j = 0;j < homeworkAnswerCard.questionAnswerList.size();j++)
            {
                if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 1)
                {
                    questionAnswerOriginal = homeworkAnswerCard.questionAnswerList.get(j);
                }
                else if(homeworkAnswerCard.questionAnswerList.get(j).answerType == 2)
                {
                    questionAnswerAdjust = homeworkAnswerCard.questionAnswerList.get(j);
                }
            }

            // Each failing check below returns the page to state 3, so the next retry rebuilds
            // again.
            if((questionAnswerOriginal == null)||(questionAnswerAdjust == null))
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            }

            /*FileSizes*/
            questionAnswerOriginal.fileSize = CommFuncs.getFileSize(questionAnswerOriginal.localFile);
            // Size and checksum are measured afresh, so a file changed since the first attempt is
            // sent with its current values.
            if(questionAnswerOriginal.fileSize == 0)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            }
            /*CheckSum*/
            questionAnswerOriginal.checkSum = CommFuncs.getFileChecksum(questionAnswerOriginal.localFile);
            if(questionAnswerOriginal.checkSum == null)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            }    
            
            /*FileSizes*/
            questionAnswerAdjust.fileSize = CommFuncs.getFileSize(questionAnswerAdjust.localFile);
            if(questionAnswerAdjust.fileSize == 0)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            }
            /*CheckSum*/
            questionAnswerAdjust.checkSum = CommFuncs.getFileChecksum(questionAnswerAdjust.localFile);
            if(questionAnswerAdjust.checkSum == null)
            {
                homeworkAnswerCard.uploadDataState = 3;
                homeworkLock.writeLock().unlock();
                return -1;
            } 

            /*内容*/
            xmlBuilder = new StringBuilder(4096);//新建StringBuilder
            xmlBuilder.append("<CommitHomeworkSubmitBody>");
            xmlBuilder.append("<HomeworkSubmit>");
            xmlBuilder.append("<homeworkID>" + homework.homeworkID + "</homeworkID>");
            xmlBuilder.append("<userID>" + homeworkSubmit.userID + "</userID>");
            xmlBuilder.append("<pageNO>" + pageNO + "</pageNO>");
            xmlBuilder.append("</HomeworkSubmit>");
            xmlBuilder.append("<QuestionAnswer>");

            /*原始作业*/
            xmlBuilder.append("<QuestionAnswerOriginal>");
            xmlBuilder.append("<questionCardID>" + questionAnswerOriginal.questionCardID + "</questionCardID>");
            xmlBuilder.append("<answerType>" + questionAnswerOriginal.answerType + "</answerType>");
            xmlBuilder.append("<fileSize>" + questionAnswerOriginal.fileSize + "</fileSize>");
            xmlBuilder.append("<checkSum>" + questionAnswerOriginal.checkSum + "</checkSum>");
            xmlBuilder.append("</QuestionAnswerOriginal>");

            /*调整后的作业*/
            xmlBuilder.append("<QuestionAnswerAdjust>");
            xmlBuilder.append("<questionCardID>" + questionAnswerAdjust.questionCardID + "</questionCardID>");
            xmlBuilder.append("<answerType>" + questionAnswerAdjust.answerType + "</answerType>");
            xmlBuilder.append("<fileSize>" + questionAnswerAdjust.fileSize + "</fileSize>");
            xmlBuilder.append("<checkSum>" + questionAnswerAdjust.checkSum + "</checkSum>");

            for(int j = 0;j < homeworkAnswerCard.questionAnserLineList.size();j++)
            {
                DbInterface.DbQuestionAnswerLine questionAnswerLine = homeworkAnswerCard.questionAnserLineList.get(j);
                xmlBuilder.append("<QuestionAnswerLine>");

                xmlBuilder.append("<questionCardLineID>" + questionAnswerLine.questionCardLineID + "</questionCardLineID>");
                xmlBuilder.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft + "</realAreaLeft>");
                xmlBuilder.append("<realAreaTop>" + questionAnswerLine.realAreaTop + "</realAreaTop>");
                xmlBuilder.append("<realAreaWidth>" + questionAnswerLine.realAreaWidth + "</realAreaWidth>");
                xmlBuilder.append("<realAreaHeight>" + questionAnswerLine.realAreaHeight + "</realAreaHeight>");

                xmlBuilder.append("</QuestionAnswerLine>");

                for(int k = 0;k < questionAnswerLine.questionAnserItemList.size();k++)
                {
                    DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList.get(k);
                    xmlBuilder.append("<QuestionAnswerItem>");

                    xmlBuilder.append("<questionCardItemID>" + questionAnswerItem.questionCardItemID + "</questionCardItemID>");
                    xmlBuilder.append("<questionCardLineID>" + questionAnswerItem.questionCardLineID + "</questionCardLineID>");
                    xmlBuilder.append("<realAreaLeft>" + questionAnswerItem.realAreaLeft + "</realAreaLeft>");
                    xmlBuilder.append("<realAreaTop>" + questionAnswerItem.realAreaTop + "</realAreaTop>");
                    xmlBuilder.append("<realAreaWidth>" + questionAnswerItem.realAreaWidth + "</realAreaWidth>");
                    xmlBuilder.append("<realAreaHeight>" + questionAnswerItem.realAreaHeight + "</realAreaHeight>");
                    xmlBuilder.append("<isCorrect>" + questionAnswerItem.isCorrect + "</isCorrect>");
                    xmlBuilder.append("<score>" + questionAnswerItem.score + "</score>");

                    xmlBuilder.append("</QuestionAnswerItem>");

                    for(int m = 0;m < questionAnswerItem.questionAnserSelectList.size();m++)
                    {
                        DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList.get(m);
                        xmlBuilder.append("<QuestionAnswerSelect>");

                        xmlBuilder.append("<questionCardSelectID>" + questionAnswerSelect.questionCardSelectID + "</questionCardSelectID>");
                        xmlBuilder.append("<questionCardItemID>" + questionAnswerSelect.questionCardItemID + "</questionCardItemID>");
                        xmlBuilder.append("<questionCardLineID>" + questionAnswerSelect.questionCardLineID + "</questionCardLineID>");
                        xmlBuilder.append("<realAreaCenterX>" + questionAnswerSelect.realAreaCenterX + "</realAreaCenterX>");
                        xmlBuilder.append("<realAreaCenterY>" + questionAnswerSelect.realAreaCenterY + "</realAreaCenterY>");
                        xmlBuilder.append("<isSelected>" + questionAnswerSelect.isSelected + "</isSelected>");

                        xmlBuilder.append("</QuestionAnswerSelect>");
                    }
                }
            }
            
            xmlBuilder.append("</QuestionAnswerAdjust>");

            xmlBuilder.append("</QuestionAnswer>");

            xmlBuilder.append("</CommitHomeworkSubmitBody>");

            // Unlocks before the shared header code below, which reads only local builders.
            homeworkLock.writeLock().unlock();
        }
        else
        {
            /*重新上传失败的文件*/
            for(int j = 0;j < homeworkAnswerCard.questionAnswerList.size();j++)
            {
                // Only answers whose uploadFileState is 3 are retried. Answers in any other state
                // are left alone.
                DbInterface.DbQuestionAnswer questionAnswer = homeworkAnswerCard.questionAnswerList.get(j);
                // A file is re-queued only in state 3, the same failed state the method itself
                // writes back when addFileTrans fails.
                if(questionAnswer.uploadFileState == 3)
                {
                    // A non-null result moves the file to 1. A null result keeps it at 3, so a
                    // later retry tries it again.
                    if(StFileTrans.addFileTrans(2, 1, 
                        questionAnswer.localFile, 
                        questionAnswer.saveFile, 
                        questionAnswer.fileSize, 
                        questionAnswer, 
                        homeworkAnswerCard, 
                        homework, 
                        homeworkSubmit, 
                        pageNO, 
                        null)
                        == null)
                    {
                        questionAnswer.uploadFileState = 3;
                    }
                    else
                    {
                        questionAnswer.uploadFileState = 1;
                    }
                }
            }

            // Releases the lock before returning from the file branch, which queues no commit
            // request.
            homeworkLock.writeLock().unlock();
            
            // Returns 0 without queueing a commit, whether or not any file needed retrying.
            return 0;
        }
            
        // Reached only from the rebuild branch, where xmlBuilder, command and transactionID were
        // all set.
        strBuilder = new StringBuilder(1024);//新建StringBuilder
           
        /*GET命令*/
        strBuilder.append("GET MainServer HTTP/1.1\r\n");
        /*客户端类型*/
        strBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
        /*版本*/
        strBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
        /*命令*/
        strBuilder.append("Command: " + command + "\r\n");
        /*事务号*/
        strBuilder.append("Trans: " + transactionID + "\r\n");
        /*包内容类型*/
        strBuilder.append("ContentType: HTML\r\n");
        /*包内容长度*/
        strBuilder.append("ContentLength: " + xmlBuilder.toString().getBytes().length + "\r\n");
        strBuilder.append("\r\n");
        /*内容*/
        strBuilder.append(xmlBuilder);

        // Stores the same param layout as the first commit, so
        // processCommitHomeworkSubmitTransaction handles both alike.
        addTransactionWithParam(transactionID, transactionType, command, strBuilder.toString(), homework, homeworkSubmit, pageNO, null);
        
        return 0;
    }

    /*处理命令:提交作业*/
    public static void processCommitHomeworkSubmitTransaction(NetPacket packet)
    {
        // Handles the commit reply. It records the outcome for the page through
        // DbInterface.setCommitHomeworkSubmitDataState and removes the entry.
        Transaction transaction;
        int errorFlag = 0;
        
        DbInterface.DbHomework homework;
        DbInterface.DbHomeworkSubmit homeworkSubmit = null;
        int pageNO = 0;
        
        long questionAnswerID = 0;
        String answerOriginalSaveFile = "";
        String answerAdjustSaveFile = "";
        int flags = 0;
        
        ArrayList<MyXml.MyXmlElement> xmlElementList = new ArrayList<MyXml.MyXmlElement>();
        
        // The Trans header of the reply carries the number that finds the pending commit.
        NetPacket.PacketTrans trans;
        trans = (NetPacket.PacketTrans)packet.transHdr.additional;
        // Without a matching entry there is no homework to update, and the user only gets the
        // fixed failure text.
        transaction = Transaction.getTransaction(trans.transID);
        if(transaction != null)
        {
            // Reads the three params back in the order buildCommitHomeworkSubmitTransaction stored
            // them.
            homework = (DbInterface.DbHomework)transaction.param1;
            homeworkSubmit = (DbInterface.DbHomeworkSubmit)transaction.param2;
            // Unboxes the page number, which the builder stored as an Integer in param3.
            pageNO = (Integer)transaction.param3;
            
            // A status other than 200 sets the page to data state 3 with no answer ID or file
            // names. The body is not read.
            if(!packet.resCode.str.equals("200"))
            {
                if(transaction != null)
                {
                    // Status 510 is passed through as 510. Any other non-200 status is reported as
                    // 500.
                    if(packet.resCode.str.equals("510"))
                    {
                        /*更新数据状态*/
                        DbInterface.setCommitHomeworkSubmitDataState(homework, 
                            homeworkSubmit,
                            pageNO,
                            0, 
                            null,
                            null,
                            3, 
                            510);
                    }
                    else
                    {
                         /*更新数据状态*/
                        DbInterface.setCommitHomeworkSubmitDataState(homework, 
                            homeworkSubmit,
                            pageNO,
                            0, 
                            null,
                            null,
                            3, 
                            500);
                    }

                    /*删除事务*/
                    delTransaction(transaction.transactionID);
                }
                else
                {
                    MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,交作业失败,请重新交作业!");
                }
                
                return;
            }
            
            // The reply body is copied out of the packet before parsing.
            byte[] XmlDataBuffer = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, XmlDataBuffer, packet.body.offset, packet.body.len);
            // A parse failure makes no state update but still reaches the removal below.
            int errno = MyXml.parseMyXml(XmlDataBuffer,xmlElementList);
            if(errno == 0)
            {
                for(int i = 0;i < xmlElementList.size();i++)
                {
                    if(errorFlag != 0)
                    {
                        break;
                    }
                    
                    MyXml.MyXmlElement element1 = xmlElementList.get(i);
                    
                    // Only ResCommitHomeworkSubmitBody is read. It must contain all six fields:
                    // homeworkID, userID, pageNO, questionAnswerID and the two save file names.
                    if(element1.name.str.equals("ResCommitHomeworkSubmitBody"))
                    {
                        if(element1.childList != null)
                        {
                            long homeworkID = 0;
                            long userID = 0;
                            
                            /*homeworkID*/
                            final int ATTR_HOMEWORK_ID = (0x1 << 0);
                            /*userID*/
                            final int ATTR_USER_ID = (0x1 << 1);
                            /*pageNO*/
                            final int ATTR_PAGE_NO = (0x1 << 2);
                            /*questionAnswerID*/
                            final int ATTR_QUESTIONANSWER_ID = (0x1 << 3);
                            /*answerOriginalSaveFile*/
                            final int ATTR_ANSWERORIGINALSAVEFILE = (0x1 << 4);
                            /*answerAdjustSaveFile*/
                            final int ATTR_ANSWERADJUSTSAVEFILE = (0x1 << 5);
                            // The fields are matched by name; their values are collected before
                            // any state is set.
                            for(int k = 0;k < element1.childList.size();k++)
                            {
                                if(errorFlag != 0)
                                {
                                    break;
                                }
                                
                                MyXml.MyXmlElement element2 = element1.childList.get(k);
                                
                                if(element2.name.str.equals("homeworkID"))
                                {
                                    homeworkID = Long.parseLong(element2.value.str);
                                    flags |= ATTR_HOMEWORK_ID;
                                }
                                else if(element2.name.str.equals("userID"))
                                {
                                    userID = Long.parseLong(element2.value.str);
                                    flags |= ATTR_USER_ID;
                                }
                                else if(element2.name.str.equals("pageNO"))
                                {
                                    // The page number from the reply replaces the one taken from
                                    // the entry, so the state update below uses the server's page.
                                    pageNO = Integer.parseInt(element2.value.str);
                                    flags |= ATTR_PAGE_NO;
                                }
                                else if(element2.name.str.equals("questionAnswerID"))
                                {
                                    questionAnswerID = Long.parseLong(element2.value.str);
                                    flags |= ATTR_QUESTIONANSWER_ID;
                                }
                                else if(element2.name.str.equals("AnswerOriginalSaveFile"))
                                {
                                    answerOriginalSaveFile = element2.value.str;
                                    flags |= ATTR_ANSWERORIGINALSAVEFILE;
                                }
                                else if(element2.name.str.equals("AnswerAdjustSaveFile"))
                                {
                                    answerAdjustSaveFile = element2.value.str;
                                    flags |= ATTR_ANSWERADJUSTSAVEFILE;
                                }
                            }
                            
                            // Each missing field sets errorFlag. A reply lacking only
                            // AnswerAdjustSaveFile has flags 0x1F and marks the page failed.
                            if((flags & ATTR_HOMEWORK_ID) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_USER_ID) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_PAGE_NO) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_QUESTIONANSWER_ID) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_ANSWERORIGINALSAVEFILE) == 0)
                            {
                                errorFlag = 1;
                            }
                            if((flags & ATTR_ANSWERADJUSTSAVEFILE) == 0)
                            {
                                errorFlag = 1;
                            }
                            // A failure records state 3 with code 200. Success records state 2
                            // with the server's answer ID and both save file names.
                            if(errorFlag != 0)
                            {
                                /*更新数据状态*/
                                DbInterface.setCommitHomeworkSubmitDataState(homework, 
                                   homeworkSubmit,
                                   pageNO,
                                   0, 
                                   null,
                                   null,
                                   3, 
                                   200);
                            }
                            else
                            {
                                /*更新数据状态*/
                                DbInterface.setCommitHomeworkSubmitDataState(homework, 
                                   homeworkSubmit,
                                   pageNO,
                                   questionAnswerID, 
                                   answerOriginalSaveFile,
                                   answerAdjustSaveFile,
                                   2, 
                                   200);
                            }
                        }
                    }
                }
            }
            
            // The entry is removed whether the reply was complete, incomplete or unparsable.
            MyXml.printfMyXml(XmlDataBuffer, xmlElementList);
            MyXml.freeMyXml(xmlElementList);

            /*删除事务*/
            delTransaction(transaction.transactionID);
        }
        else
        {
            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,交作业失败,请重新交作业!");
        }
    }


	/**
	 * Sends the answer ID and the submitting user's ID. The homework, the submission and
	 * _questionItemSeq travel only in the entry params, for the reply handler.
	 */
	public static int buildSetStudentQuestionAnswerStateTransaction(DbInterface.DbHomework _dbHomework,DbInterface.DbHomeworkSubmit _dbHomeworkSubmit,int _questionItemSeq,long _questionAnswerID){
		
		// The number is drawn before the guest check.
		int transID = getTransactionID();
		int transactionType = 1;
		String command = "SETSTUDENTQUESTIONANSWERSTATE";
		
		
		// A guest gets nothing queued, and the method returns 0 as for a real request.
		if (NetInterface.userAccount.equals("guest") != true){
			
			StringBuilder contentBuild = new StringBuilder(1024);
			
			// The body carries only the answer ID and the user ID taken from the submission.
			contentBuild.append("<SetCommitHomeworkQuestionAnswer>");
			contentBuild.append("<questionAnswerID>" + _questionAnswerID + "</questionAnswerID>");
			contentBuild.append("<userID>" + _dbHomeworkSubmit.userID + "</userID>");
			contentBuild.append("</SetCommitHomeworkQuestionAnswer>");

					
			String content = contentBuild.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n" );
			builder.append("Trans: " + transID + "\r\n" );
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + content.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(content);
			
			// param3 boxes the item sequence as an Integer.
			Transaction.addTransactionWithParam(transID, transactionType, command, builder.toString(), 
					_dbHomework,
					_dbHomeworkSubmit,
					_questionItemSeq,
					null);
		}
	
		
		return 0;
	}
	

	
	/**
	 * Marks the submission as handed in when the server answers 200 and tells the user the
	 * outcome.
	 */
	public static void processSetStudentQuestionAnswerStateTransaction(NetPacket netPacket){

		NetPacket.PacketTrans packetTrans = (NetPacket.PacketTrans)(netPacket.transHdr.additional);
				
		// Without an entry there is no submission to update, so only the failure text is posted.
		Transaction transaction = Transaction.getTransaction(packetTrans.transID);
		
		if (transaction != null){
			
			DbInterface.DbHomework dbHomework = (DbInterface.DbHomework)(transaction.param1);
			DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit)(transaction.param2);
			((Integer)(transaction.param3)).intValue();
			
			// A non-200 status reports failure and leaves the submission state unchanged.
			if (netPacket.resCode.str.equals("200") != true){
				
				MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR,"对不起,交作业失败,请重新交作业!");
			}else{
				
				//这里设置已经交作业标志
				if (dbHomeworkSubmit.state == 0){
					// Only state 0 moves to 1. A submission already in a later state is never
					// pulled back to 1.
					dbHomeworkSubmit.state = 1;
				}
				
				// The success message is posted whether or not the state changed.
				MyHandler.sendMessage(MyMessage.MY_MESSAGE_COMMITHOMEWORKOK);
			}
			
			// The entry is removed on both success and failure.
			Transaction.delTransaction(transaction.transactionID);
			
		}else{
			// Reached when the reply's number matches no pending entry.
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR,"对不起,交作业失败,请重新交作业!");
		}
		
	}	

	
	
	/**
	 * Requests per-item class statistics for one homework. Once the request is queued,
	 * getQuestionItemClassTotalState becomes 1; for a guest it stays as it was.
	 */
	public static int buildGetHomeworkItemClassTotalTransaction(DbInterface.DbHomework dbHomework,DbInterface.DbHomeworkSubmit dbHomeworkSubmit){
		
		
		int transID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKITEMCLASSTOTAL";
		
		
		// The number above is drawn even when this check fails.
		if (NetInterface.userAccount.equals("guest") != true){
			
			StringBuilder contentBuild = new StringBuilder(1024);
			
			contentBuild.append("<HomeworkItemClassTotal>");
			contentBuild.append("<homeworkID>" + dbHomework.homeworkID + "</homeworkID>");
			contentBuild.append("</HomeworkItemClassTotal>");
					
			String content = contentBuild.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n" );
			builder.append("Trans: " + transID + "\r\n" );
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + content.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(content);
			
			// Both the homework and the submission go in the entry, because the reply handler
			// fails early if either is null.
			Transaction.addTransactionWithParam(transID, transactionType, command, builder.toString(), 
					dbHomework,
					dbHomeworkSubmit,
					null,
					null);

			// Marks the download in progress only after the request is queued.
			dbHomework.getQuestionItemClassTotalState = 1;
		}
	
		
		return 0;
	}
	

	
	/**
	 * Stores each complete statistics line on the homework and sets getQuestionItemClassTotalState
	 * to 2 on success or 3 on failure.
	 */
	public static void processGetHomeworkItemClassTotalTransaction(NetPacket netPacket){

		ArrayList<MyXml.MyXmlElement> xmlRootList = new ArrayList<MyXml.MyXmlElement>();
		
		int bError = 0;
		
		NetPacket.PacketTrans packetTrans = (NetPacket.PacketTrans)(netPacket.transHdr.additional);
				
		// Reads the entry first, because the homework in param1 receives the statistics.
		Transaction transaction = Transaction.getTransaction(packetTrans.transID);
		// Without an entry the parse-error message carries no transaction and no reason text.
		if (transaction == null){
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_GETHOMEWORKPARSEERROR,null);
		}else{
			
			DbInterface.DbHomework dbHomework = (DbInterface.DbHomework)(transaction.param1);
			DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit)(transaction.param2);
			
			// Null params fail the request without touching any state.
			if ((dbHomework == null) || (dbHomeworkSubmit == null)){
				transaction.reason = "对不起,获取作业分析失败,请稍后再获取!";
				MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_GETHOMEWORKPARSEERROR,transaction);
			}else{
			
				// Any status other than 200 sets state 3 and attaches the fixed reason text
				// without reading the body.
				if (netPacket.resCode.str.equals("200") != true){
					
					// State 3 marks the statistics download as failed for this homework.
					dbHomework.getQuestionItemClassTotalState = 3;
					transaction.reason = "对不起,获取作业分析失败,请稍后再获取!";
					MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_GETHOMEWORKPARSEERROR,transaction);
				}else{
					
					// Copies the reply body out of the packet for parsing.
					byte []xmlMsg = new byte[netPacket.body.len];
					
					CommFuncs.memcpy(netPacket.msg, xmlMsg, netPacket.body.offset, netPacket.body.len);
	
					
					// A failed parse sets bError, and the code below then reports failure.
					int ret = MyXml.parseMyXml(xmlMsg,xmlRootList);
					if (ret == 0){
						
						for (int i=0;i<xmlRootList.size() && (bError == 0);i++){
				
							MyXml.MyXmlElement element1 = xmlRootList.get(i);
					
							// Each line under HOMEWORKITEMCLASSTOTAL is one question item's
							// statistics for one class.
							if (element1.name.str.equals("HOMEWORKITEMCLASSTOTAL")){
					
								if (element1.childList != null){
					
									for (int j=0;j<element1.childList.size() && (bError == 0);j++){
						
										MyXml.MyXmlElement element2 = element1.childList.get(j);
						
										if (element2.name.str.equals("line")){
							
											if (element2.childList != null){
								
												// All twenty fields are reset for each line before
												// its children are read.
												long homeworkID = 0;
												long classID = 0;
												String className = "";
												long questionItemID = 0;
												long questionID = 0;
												long rootQuestionID = 0;
												int itemSeq = 0;
												float fullScore = 0.0f;
												float maxScore = 0.0f;
												float minScore = 0.0f;
												float averageScore = 0.0f;
												int correctUsers = 0;
												int halfUsers = 0;
												int errorUsers = 0;
												float scoreRate = 0.0f;
												float lossRate = 0.0f;
												int fullScoreStudents = 0;
												int zeroScoreStudents = 0;
												float fullScoreRate = 0.0f;
												float zeroScoreRate = 0.0f;

												
												
												// Twenty fields are required, with bits from 0x00001
												// to 0x80000, so a complete line has paraFlag
												// 0xFFFFF. The bits do not follow the field order:
												// halfUsers is 0x40000 and rootQuestionID 0x80000.
												int paraFlag = 0;
										
												// Fields are matched by name, so their order in the
												// reply does not matter.
												for (int k=0;(k<element2.childList.size()) && (bError == 0);k++){
									
													MyXml.MyXmlElement element3 = element2.childList.get(k);
									
													
													if (element3.name.str.equals("homeworkID")){
														homeworkID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000001;
													}else if (element3.name.str.equals("classID")){
														classID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000002;
													}else if (element3.name.str.equals("className")){
														className = element3.value.str;
														paraFlag |= 0x00000004;
													}else if (element3.name.str.equals("questionItemID")){
														questionItemID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000008;
													}else if (element3.name.str.equals("questionID")){
														questionID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00000010;
													}else if (element3.name.str.equals("itemSeq")){
														itemSeq = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00000020;
													}else if (element3.name.str.equals("fullScore")){
														fullScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000040;
													}else if (element3.name.str.equals("maxScore")){
														maxScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000080;
													}else if (element3.name.str.equals("minScore")){
														minScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000100;
													}else if (element3.name.str.equals("averageScore")){
														averageScore = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00000200;
													}else if (element3.name.str.equals("correctUsers")){
														correctUsers = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00000400;
													}else if (element3.name.str.equals("errorUsers")){
														errorUsers = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00000800;
													}else if (element3.name.str.equals("scoreRate")){
														scoreRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00001000;
													}else if (element3.name.str.equals("lossRate")){
														lossRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00002000;
													}else if (element3.name.str.equals("fullScoreRate")){
														fullScoreRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00004000;
													}else if (element3.name.str.equals("zeroScoreRate")){
														zeroScoreRate = Float.parseFloat(element3.value.str);
														paraFlag |= 0x00008000;
													}else if (element3.name.str.equals("fullScoreStudents")){
														fullScoreStudents = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00010000;
													}else if (element3.name.str.equals("zeroScoreStudents")){
														zeroScoreStudents = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00020000;
													}else if (element3.name.str.equals("halfUsers")){
														halfUsers = Integer.parseInt(element3.value.str);
														paraFlag |= 0x00040000;
													}else if (element3.name.str.equals("rootQuestionID")){
														rootQuestionID = Long.parseLong(element3.value.str);
														paraFlag |= 0x00080000;
													}													
												}
										
												// Any clear bit rejects the line, marks the homework
												// failed and stops the loops.
												if (
														((paraFlag & 0x00000001) == 0)
														|| ((paraFlag & 0x00000002) == 0)
														|| ((paraFlag & 0x00000004) == 0)
														|| ((paraFlag & 0x00000008) == 0)
														|| ((paraFlag & 0x00000010) == 0)
														|| ((paraFlag & 0x00000020) == 0)
														|| ((paraFlag & 0x00000040) == 0)
														|| ((paraFlag & 0x00000080) == 0)
														|| ((paraFlag & 0x00000100) == 0)
														|| ((paraFlag & 0x00000200) == 0)
														|| ((paraFlag & 0x00000400) == 0)
														|| ((paraFlag & 0x00000800) == 0)
														|| ((paraFlag & 0x00001000) == 0)
														|| ((paraFlag & 0x00002000) == 0)
														|| ((paraFlag & 0x00004000) == 0)
														|| ((paraFlag & 0x00008000) == 0)
														|| ((paraFlag & 0x00010000) == 0)
														|| ((paraFlag & 0x00020000) == 0)
														|| ((paraFlag & 0x00040000) == 0)
														|| ((paraFlag & 0x00080000) == 0)														
														){
													// The log line names the handler, and the state is
													// set to 3 at once.
													System.out.println("ERROR at processGetHomeworkItemClassTotalTransaction invalid packet");										
													dbHomework.getQuestionItemClassTotalState = 3;
													bError = 1;				
												}else{
													// Each row is stored on the homework through
													// setHomeworkItemClassTotal. A null result fails the
													// reply.
													if (DbInterface.setHomeworkItemClassTotal(dbHomework,homeworkID,classID,className,questionItemID,questionID,rootQuestionID,itemSeq,fullScore,maxScore,minScore,averageScore,correctUsers,halfUsers,errorUsers,scoreRate,lossRate,fullScoreStudents,zeroScoreStudents,fullScoreRate,zeroScoreRate) == null){
														dbHomework.getQuestionItemClassTotalState = 3;
														bError = 1;
													}									
												}
											}
										}
									}
								}
							}
						}
					}else{
						// A parse failure follows the same failure path as a rejected line.
						bError = 1;
					}
						
					MyXml.printfMyXml(xmlMsg, xmlRootList);
					MyXml.freeMyXml(xmlRootList);
					// Row errors and a parse failure set bError. A reply without a
					// HOMEWORKITEMCLASSTOTAL element still ends here as success (state 2, message
					// 402).
					if (bError == 0){
						dbHomework.getQuestionItemClassTotalState = 2;
						MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_GETHOMEWORKPARSEOK,transaction);
					}else{
						dbHomework.getQuestionItemClassTotalState = 3;
						transaction.reason = "对不起,获取作业分析失败,请稍后再获取!";
						MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_GETHOMEWORKPARSEERROR,transaction);
					}
				}
			}
		}
	}
	
	
	
	
	/**
	 * Requests the user's question papers filtered by set name, course and grade, records
	 * begRecord to endRecord.
	 */
	public static int buildGetMyQuestionPaperListTransaction(
		String setName,
		long userID,
		long courseID,
		long gradeID,
		int begRecord,
		int endRecord
		){
	
		// myquestionPaper transaction
		int transID = getTransactionID();
		int transactionType = 1;
		String command = "GETMYQUESTIONPAPERLIST";
		
		// A guest gets nothing queued, but the number above has already been drawn.
		if (NetInterface.userAccount.equals("guest") != true){
			
			StringBuilder contentBuild = new StringBuilder(1024);
			// All six filters are always sent, whatever their values.
			contentBuild.append("<MyQuestionPaper>");
			contentBuild.append("<name>" + setName + "</name>");
			contentBuild.append("<userID>" + userID + "</userID>");
			contentBuild.append("<courseID>" + courseID + "</courseID>");
			contentBuild.append("<gradeID>" + gradeID + "</gradeID>");
			contentBuild.append("<begRecord>" + begRecord + "</begRecord>");
			contentBuild.append("<endRecord>" + endRecord + "</endRecord>");
			contentBuild.append("</MyQuestionPaper>");
			String content = contentBuild.toString();
			
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n" );
			builder.append("Trans: " + transID + "\r\n" );
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + content.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(content);
	
			// No params are stored; the reply handler works from the body and the shared paper
			// cache.
			Transaction.addTransaction(transID, transactionType, command, builder.toString());
		}
		
		return 0;
	}	
		
	
	
	/**
	 * Adds each complete paper line to the cache through DbInterface, then requests question cards
	 * and answer cards for cached papers that still lack them.
	 */
	public static void processGetMyQuestionPaperListTransaction(NetPacket netPacket){

		ArrayList<MyXml.MyXmlElement> xmlRootList = new ArrayList<MyXml.MyXmlElement>();
		
		int bError = 0;
		
		byte []xmlMsg = new byte[netPacket.body.len];
		
		CommFuncs.memcpy(netPacket.msg, xmlMsg, netPacket.body.offset, netPacket.body.len);

		
		// A failed parse adds no papers, but the requests below still run.
		int ret = MyXml.parseMyXml(xmlMsg,xmlRootList);
		if (ret == 0){
			
			for (int i=0;i<xmlRootList.size() && (bError == 0);i++){
	
				MyXml.MyXmlElement element1 = xmlRootList.get(i);
		
				// Only MYQUESTIONPAPERBODY elements are read.
				if (element1.name.str.equals("MYQUESTIONPAPERBODY")){
		
					if (element1.childList != null){
		
						for (int j=0;j<element1.childList.size() && (bError == 0);j++){
			
							MyXml.MyXmlElement element2 = element1.childList.get(j);
			
							if (element2.name.str.equals("line")){
				
								if (element2.childList != null){
					
									// Twelve fields are reset for every line.
									long questionPaperID = 0;
									String questionPaperName = "";
									long questionCardID = 0;
									long courseID = 0;
									String courseName = "";
									long gradeID = 0;
									String gradeName = "";
									long userID = 0;
									String setName = "";
									String createTime = "";
									int pages = 0;
									int supportState = 0;
									
									// One bit per field. Twelve fields give a full mask of 0xFFF.
									int paraFlag = 0;
							
									for (int k=0;(k<element2.childList.size()) && (bError == 0);k++){
						
										MyXml.MyXmlElement element3 = element2.childList.get(k);
						
										
										if (element3.name.str.equals("questionPaperID")){
											questionPaperID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000001;
										}else if (element3.name.str.equals("questionPaperName")){
											questionPaperName = element3.value.str;
											paraFlag |= 0x00000002;
										}else if (element3.name.str.equals("questionCardID")){
											questionCardID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000004;
										}else if (element3.name.str.equals("courseID")){
											courseID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000008;
										}else if (element3.name.str.equals("courseName")){
											courseName = element3.value.str;
											paraFlag |= 0x00000010;
										}else if (element3.name.str.equals("gradeID")){
											gradeID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000020;
										}else if (element3.name.str.equals("gradeName")){
											gradeName = element3.value.str;
											paraFlag |= 0x00000040;
										}else if (element3.name.str.equals("userID")){
											userID = Long.parseLong(element3.value.str);
											paraFlag |= 0x00000080;
										}else if (element3.name.str.equals("setName")){
											setName = element3.value.str;
											paraFlag |= 0x00000100;
										}else if (element3.name.str.equals("createTime")){
											createTime = element3.value.str;
											paraFlag |= 0x00000200;
										}else if (element3.name.str.equals("pages")){
											pages = Integer.parseInt(element3.value.str);
											paraFlag |= 0x00000400;
										}else if (element3.name.str.equals("supportState")){
											supportState = Integer.parseInt(element3.value.str);
											paraFlag |= 0x00000800;
										}										
									}
							
									// Any clear bit rejects the line and stops the loops.
									if (
											((paraFlag & 0x00000001) == 0)
											|| ((paraFlag & 0x00000002) == 0)
											|| ((paraFlag & 0x00000004) == 0)
											|| ((paraFlag & 0x00000008) == 0)
											|| ((paraFlag & 0x00000010) == 0)
											|| ((paraFlag & 0x00000020) == 0)
											|| ((paraFlag & 0x00000040) == 0)
											|| ((paraFlag & 0x00000080) == 0)
											|| ((paraFlag & 0x00000100) == 0)
											|| ((paraFlag & 0x00000200) == 0)
											|| ((paraFlag & 0x00000400) == 0)
											|| ((paraFlag & 0x00000800) == 0)
											){
										System.out.println("ERROR at processGetMyQuestionPaperListTransaction invalid packet");					
										bError = 1;				
									}else{
										// save myquestionpaper to db
										if (DbInterface.addMyQuestionPaper(
												questionPaperID,
												questionPaperName,
												questionCardID,
												courseID,
												courseName,
												gradeID,
												gradeName,
												userID,
												setName,
												createTime,
												pages,
												supportState) == null){
											// A null from addMyQuestionPaper stops the remaining
											// lines, but papers already added stay.
											bError = 1;
										}
										
									}
								}
							}
						}
					}
				}
			}
		}


		// Printing and freeing happen before the follow-up requests, which work from the paper
		// cache.
		MyXml.printfMyXml(xmlMsg, xmlRootList);
		MyXml.freeMyXml(xmlRootList);
					
					
		// build question card info transaction
		ArrayList<Long> questionCardIDList = new ArrayList<Long>();
		// Gathers the papers for one shared answer-card request.
		ArrayList<Long> questionPaperIDList = new ArrayList<Long>();
		
		
		// One hold of the write lock covers both scans, the new requests and the state changes.
		myquestionPaperLock.writeLock().lock();
		// Papers in answer-card state 0 or 3 go into one shared answer-card request.
		for (int j=0;j<myquestionPaperList.size();j++){					
		
			DbInterface.DbQuestionPaper dbQuestionPaper = myquestionPaperList.get(j);
			
			if (dbQuestionPaper.getAnswerCardState == 0 || dbQuestionPaper.getAnswerCardState == 3){
				questionPaperIDList.add(dbQuestionPaper.questionPaperID);
			}							
		}
			
		// The card requests go out one per paper, each with its own list, so a failure marks only
		// that paper's card.
		for (int j=0;j<myquestionPaperList.size();j++){					
			
			DbInterface.DbQuestionPaper dbQuestionPaper = myquestionPaperList.get(j);
			
			// A paper still lacking its card gets a one-ID request, and its state goes to 1 at
			// once.
			if (dbQuestionPaper.getQuestionCardState == 0 || dbQuestionPaper.getQuestionCardState == 3){

				// A fresh list is made for each request, because the builder stores the list
				// object in the entry.
				questionCardIDList = new ArrayList<Long>();
				questionCardIDList.add(dbQuestionPaper.questionCardID);
				buildGetQuestionPaperQuestionCardInfoTransaction(questionCardIDList);
				dbQuestionPaper.getQuestionCardState = 1;			
			}							
		}
			
		// The shared answer-card request is built only when at least one paper needs it.
		if (questionPaperIDList.size() > 0){	
		  // The builder returns 0 whether or not anything was queued, so the states below always
		  // change.
		  if (buildGetQuestionPaperQuestionAnswerCardTransaction(questionPaperIDList,NetInterface.userID,0) == 0){
			
			
				// Marks every paper that was in answer-card state 0 or 3 as in progress.
				for (int j=0;j<myquestionPaperList.size();j++){					
					
					DbInterface.DbQuestionPaper dbQuestionPaper = myquestionPaperList.get(j);
					
					// States 0 and 3 become 1. The card states were already set to 1 in the loop
					// above.
					if (dbQuestionPaper.getAnswerCardState == 0 || dbQuestionPaper.getAnswerCardState == 3){
						dbQuestionPaper.getAnswerCardState = 1;
					}			
					
					if (dbQuestionPaper.getQuestionCardState == 0 || dbQuestionPaper.getQuestionCardState == 3){
						dbQuestionPaper.getQuestionCardState = 1;
					}			
				}							
			
			}
		}
		
		myquestionPaperLock.writeLock().unlock();				
		
		// The entry is looked up only after the follow-up requests are queued.
		NetPacket.PacketTrans packetTrans = (NetPacket.PacketTrans)(netPacket.transHdr.additional);
		
		Transaction transaction = Transaction.getTransaction(packetTrans.transID);
					
		// The entry goes to MyHandler and stays in transactionList.
		if (transaction != null){
			
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION,transaction);
		}		
	}

    /**
     * Builds the same body as the homework answer-card request, with question paper IDs. The list
     * goes in param1 so the handler can mark exactly those papers done or failed. Returns 0
     * whether or not anything was queued.
     */
    public static int buildGetQuestionPaperQuestionAnswerCardTransaction(ArrayList<Long> questionPaperIDList, long userID, int pageNO) {
        // The number is drawn before the guest check.
        int transactionID = Transaction.getTransactionID();
        int transactionType = 1;
        String command = "GETQUESTIONPAPERQUESTIONANSWERCARD";

        // guest accounts do not request answer cards
        if( !NetInterface.userAccount.equals("guest") ) {
            // The count of IDs comes first, then one questionPaperID tag per ID, then the user and
            // page.
            StringBuilder sbBody = new StringBuilder(1024);
            sbBody.append("<QuestionPaperQuestionAnswerCard>");
            sbBody.append("<questionPaperIDLen>" + questionPaperIDList.size() + "</questionPaperIDLen>");
            for( int i = 0; i < questionPaperIDList.size(); ++i) {
                sbBody.append("<questionPaperID>" + String.valueOf(questionPaperIDList.get(i)) + "</questionPaperID>");
            }
            sbBody.append("<userID>" + userID + "</userID>");
            sbBody.append("<pageNO>" + pageNO + "</pageNO>");
            sbBody.append("</QuestionPaperQuestionAnswerCard>");

            String body = sbBody.toString();

            StringBuilder builder = new StringBuilder(1024);

            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            // Only param1 is filled; the reply handler reads nothing else.
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionPaperIDList, null, null, null);
        }

        return 0;
    }

    /**
     * Parses the question-paper answer-card reply into four flat lists. If every line is complete
     * it links them to the papers; otherwise it marks the requested papers as failed.
     */
    public static void processGetQuestionPaperQuestionAnswerCardTransaction(NetPacket packet) {
        // Holds the parsed top-level elements until they are freed below.
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<>();
        ArrayList<DbInterface.DbQuestionPaperAnswerCard> answerCardList = new ArrayList<DbInterface.DbQuestionPaperAnswerCard>();
        ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
        ArrayList<DbInterface.DbQuestionAnswerSelect> answerSelectList = new ArrayList<DbInterface.DbQuestionAnswerSelect>();

        // isCorrect and score are never read from this reply. Every answer item is added with 0
        // and 0.0.
        int isCorrect = 0;
        float score = (float) 0.0;

        int errorState = 0;

        // A status other than 200 marks the requested papers as failed and removes the entry
        // without reading the body.
        if (!packet.resCode.str.equals("200")) {
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
            if( trans != null ) {
                // param1 holds the paper ID list the builder stored.
                ArrayList<Long> questionPaperIDList = (ArrayList<Long>) trans.param1;
                DbInterface.setGetQuestionPaperAnswerCardError(questionPaperIDList);
                Transaction.delTransaction(trans.transactionID);
            }
            return;
        } else {
            // Copies the reply body out of the packet for parsing.
            byte[] msg = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);

            // A failed parse sets errorState and follows the failure path.
            int ret = MyXml.parseMyXml(msg, rootList);
            if( ret == 0 ) {
                // The try covers the whole walk. Lines are not broken out of on error; the
                // errorState test in each loop condition stops the walk at the next step.
                try {
                    // Only ANSWERCARDBODY elements are read; other top-level elements are skipped.
                    for( int i = 0; i < rootList.size() && errorState == 0; ++i ) {
                        MyXml.MyXmlElement root = rootList.get(i);

                        if( root.name.str.equals("ANSWERCARDBODY") ) {
                            if( root.childList != null ) {
                                for (int j = 0; j < root.childList.size() && errorState == 0; ++j) {
                                    MyXml.MyXmlElement element = root.childList.get(j);

                                    // The body is walked in four sections: ANSWERCARD,
                                    // ANSWERCARDLINE, ANSWERCARDITEM and ANSWERCARDSELECT.
                                    if (element.name.str.equals("ANSWERCARD")) {
                                        if (element.childList != null) {
                                            for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                                MyXml.MyXmlElement child = element.childList.get(k);
                                                if( child.name.str.equals("line") ) {
                                                    if( child.childList != null ) {
                                                        // Card lines carry questionPaperID in place of the
                                                        // homeworkID used by the homework reply.
                                                        long questionPaperID = 0;
                                                        long answerUserID = 0;
                                                        long questionAnswerID = 0;
                                                        long questionCardID = 0;
                                                        int pageNO = 0;
                                                        long userID = 0;
                                                        String userName = "";
                                                        int answerType = 0;
                                                        String answerTime = "";
                                                        String saveFile = "";
                                                        long fileSize = 0;
                                                        String checkSum = "";

                                                        // one bit per field seen
                                                        int flags = 0;

                                                        for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                            MyXml.MyXmlElement son = child.childList.get(kk);
                                                            if (son.name.str.equals("questionPaperID")) {
                                                                // Numeric fields use Long.parseLong or
                                                                // Integer.parseInt, which throw
                                                                // NumberFormatException on empty or non-numeric
                                                                // text, which fails the whole reply below.
                                                                questionPaperID = Long.parseLong(son.value.str);
                                                                flags |= 1;
                                                            } else if(son.name.str.equals("answerUserID")) {
                                                                answerUserID = Long.parseLong(son.value.str);
                                                                flags |= 2;
                                                            } else if(son.name.str.equals("questionAnswerID")) {
                                                                questionAnswerID = Long.parseLong(son.value.str);
                                                                flags |= 4;
                                                            } else if(son.name.str.equals("questionCardID")) {
                                                                questionCardID = Long.parseLong(son.value.str);
                                                                flags |= 8;
                                                            } else if(son.name.str.equals("pageNO")) {
                                                                pageNO = Integer.parseInt(son.value.str);
                                                                flags |= 16;
                                                            } else if(son.name.str.equals("userID")) {
                                                                userID = Long.parseLong(son.value.str);
                                                                flags |= 32;
                                                            } else if(son.name.str.equals("userName")) {
                                                                userName = son.value.str;
                                                                flags |= 64;
                                                            } else if(son.name.str.equals("answerType")) {
                                                                answerType = Integer.parseInt(son.value.str);
                                                                flags |= 128;
                                                            } else if(son.name.str.equals("answerTime")) {
                                                                answerTime = son.value.str;
                                                                flags |= 256;
                                                            } else if(son.name.str.equals("saveFile")) {
                                                                saveFile = son.value.str;
                                                                flags |= 512;
                                                            } else if(son.name.str.equals("fileSize")) {
                                                                fileSize = Long.parseLong(son.value.str);
                                                                flags |= 1024;
                                                            } else if(son.name.str.equals("checkSum")) {
                                                                checkSum = son.value.str;
                                                                flags |= 2048;
                                                            }
                                                        }

                                                        // All twelve bits must be set, a full mask of 0xFFF.
                                                        if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 && (flags&0x100) != 0 && (flags&0x200) != 0 && (flags&0x400) != 0 && (flags&0x800) != 0 ) {
                                                            // The card is added to the local list, and a null
                                                            // result fails the reply.
                                                            DbInterface.DbQuestionPaperAnswerCard answerCard = DbInterface.addDbQuestionPaperAnswerCard(answerCardList, questionPaperID, answerUserID, questionAnswerID, questionCardID, pageNO, userID, userName, answerType, answerTime, saveFile, fileSize, checkSum);
                                                            if( answerCard == null ){
                                                                errorState = 1;
                                                            }
                                                        } else {
                                                            System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet1");
                                                            errorState = 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                    } else if (element.name.str.equals("ANSWERCARDLINE")) {
                                        if (element.childList != null) {
                                            for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                                MyXml.MyXmlElement child = element.childList.get(k);

                                                if( child.name.str.equals("line") ) {
                                                    if( child.childList != null ) {
                                                        long questionCardLineID = 0;
                                                        long questionAnswerID = 0;
                                                        long questionCardID = 0;
                                                        int itemType = 0;
                                                        int pageNO = 0;
                                                        int begLineNO = 0;
                                                        int endLineNO = 0;
                                                        int realAreaLeft = 0;
                                                        int realAreaTop = 0;
                                                        int realAreaWidth = 0;
                                                        int realAreaHeight = 0;

                                                        int flags = 0;

                                                        for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                            MyXml.MyXmlElement son = child.childList.get(kk);
                                                            if (son.name.str.equals("questionCardLineID")) {
                                                                questionCardLineID = Long.parseLong(son.value.str);
                                                                flags |= 1;
                                                            } else if(son.name.str.equals("questionAnswerID")) {
                                                                questionAnswerID = Long.parseLong(son.value.str);
                                                                flags |= 2;
                                                            } else if(son.name.str.equals("questionCardID")) {
                                                                questionCardID = Long.parseLong(son.value.str);
                                                                flags |= 4;
                                                            } else if(son.name.str.equals("itemType")) {
                                                                itemType = Integer.parseInt(son.value.str);
                                                                flags |= 8;
                                                            } else if(son.name.str.equals("pageNO")) {
                                                                pageNO = Integer.parseInt(son.value.str);
                                                                flags |= 16;
                                                            } else if(son.name.str.equals("begLineNO")) {
                                                                begLineNO = Integer.parseInt(son.value.str);
                                                                flags |= 32;
                                                            } else if(son.name.str.equals("endLineNO")) {
                                                                endLineNO = Integer.parseInt(son.value.str);
                                                                flags |= 64;
                                                            } else if(son.name.str.equals("realAreaLeft")) {
                                                                realAreaLeft = Integer.parseInt(son.value.str);
                                                                flags |= 128;
                                                            } else if(son.name.str.equals("realAreaTop")) {
                                                                realAreaTop = Integer.parseInt(son.value.str);
                                                                flags |= 256;
                                                            } else if(son.name.str.equals("realAreaWidth")) {
                                                                realAreaWidth = Integer.parseInt(son.value.str);
                                                                flags |= 512;
                                                            } else if(son.name.str.equals("realAreaHeight")) {
                                                                realAreaHeight = Integer.parseInt(son.value.str);
                                                                flags |= 1024;
                                                            }
                                                        }

                                                        // All eleven line bits must be set, a full mask of
                                                        // 0x7FF.
                                                        if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 && (flags&0x100) != 0 && (flags&0x200) != 0 && (flags&0x400) != 0 ) {
                                                            DbInterface.DbQuestionAnswerLine answerLine = DbInterface.addDbQuestionAnswerLine(answerLineList, questionCardLineID, questionAnswerID, questionCardID, itemType, pageNO, begLineNO, endLineNO, realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight);
                                                            if( answerLine == null ){
                                                                errorState = 1;
                                                            }
                                                        } else {
                                                            System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet2");
                                                            errorState = 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (element.name.str.equals("ANSWERCARDITEM")) {
                                        if (element.childList != null) {
                                            for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                                MyXml.MyXmlElement child = element.childList.get(k);
                                                if( child.name.str.equals("line") ) {
                                                    if( child.childList != null ) {
                                                        long questionCardItemID = 0;
                                                        long questionCardLineID = 0;
                                                        long questionAnswerID = 0;
                                                        int realAreaLeft = 0;
                                                        int realAreaTop = 0;
                                                        int realAreaWidth = 0;
                                                        int realAreaHeight = 0;
                                                        int itemSeq = 0;

                                                        int flags = 0;

                                                        for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                            MyXml.MyXmlElement son = child.childList.get(kk);
                                                            if (son.name.str.equals("questionCardItemID")) {
                                                                questionCardItemID = Long.parseLong(son.value.str);
                                                                flags |= 1;
                                                            } else if(son.name.str.equals("questionCardLineID")) {
                                                                questionCardLineID = Long.parseLong(son.value.str);
                                                                flags |= 2;
                                                            } else if(son.name.str.equals("questionAnswerID")) {
                                                                questionAnswerID = Long.parseLong(son.value.str);
                                                                flags |= 4;
                                                            } else if(son.name.str.equals("realAreaLeft")) {
                                                                realAreaLeft = Integer.parseInt(son.value.str);
                                                                flags |= 8;
                                                            } else if(son.name.str.equals("realAreaTop")) {
                                                                realAreaTop = Integer.parseInt(son.value.str);
                                                                flags |= 16;
                                                            } else if(son.name.str.equals("realAreaWidth")) {
                                                                realAreaWidth = Integer.parseInt(son.value.str);
                                                                flags |= 32;
                                                            } else if(son.name.str.equals("realAreaHeight")) {
                                                                realAreaHeight = Integer.parseInt(son.value.str);
                                                                flags |= 64;
                                                            } else if(son.name.str.equals("itemSeq")) {
                                                                itemSeq = Integer.parseInt(son.value.str);
                                                                flags |= 128;
                                                            }
                                                        }

                                                        // Eight item fields make a full mask of 0xFF;
                                                        // isCorrect and score are not among them.
                                                        if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 ) {
                                                            // Passes the fixed isCorrect and score declared at
                                                            // the top of the method.
                                                            DbInterface.DbQuestionAnswerItem answerItem = DbInterface.addDbQuestionAnswerItem(answerItemList, questionCardItemID, questionCardLineID, questionAnswerID, realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight, isCorrect, score, itemSeq);
                                                            if( answerItem == null ){
                                                                errorState = 1;
                                                            }
                                                        } else {
                                                            System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet3");
                                                            errorState = 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (element.name.str.equals("ANSWERCARDSELECT")) {
                                        if (element.childList != null) {
                                            for (int k = 0; k < element.childList.size() && errorState == 0; ++k) {
                                                MyXml.MyXmlElement child = element.childList.get(k);
                                                if( child.name.str.equals("line") ) {
                                                    if( child.childList != null ) {
                                                        long questionCardSelectID = 0;
                                                        long questionCardItemID = 0;
                                                        long questionCardLineID = 0;
                                                        long questionAnswerID = 0;
                                                        int realAreaCenterX = 0;
                                                        int realAreaCenterY = 0;
                                                        int isSelected = 0;
                                                        int selectSeq = 0;

                                                        int flags = 0;

                                                        for( int kk = 0; kk < child.childList.size() && errorState == 0; ++kk ) {
                                                            MyXml.MyXmlElement son = child.childList.get(kk);
                                                            if (son.name.str.equals("questionCardSelectID")) {
                                                                questionCardSelectID = Long.parseLong(son.value.str);
                                                                flags |= 1;
                                                            } else if(son.name.str.equals("questionCardItemID")) {
                                                                questionCardItemID = Long.parseLong(son.value.str);
                                                                flags |= 2;
                                                            } else if(son.name.str.equals("questionCardLineID")) {
                                                                questionCardLineID = Long.parseLong(son.value.str);
                                                                flags |= 4;
                                                            } else if(son.name.str.equals("questionAnswerID")) {
                                                                questionAnswerID = Long.parseLong(son.value.str);
                                                                flags |= 8;
                                                            } else if(son.name.str.equals("realAreaCenterX")) {
                                                                realAreaCenterX = Integer.parseInt(son.value.str);
                                                                flags |= 16;
                                                            } else if(son.name.str.equals("realAreaCenterY")) {
                                                                realAreaCenterY = Integer.parseInt(son.value.str);
                                                                flags |= 32;
                                                            } else if(son.name.str.equals("isSelected")) {
                                                                isSelected = Integer.parseInt(son.value.str);
                                                                flags |= 64;
                                                            } else if(son.name.str.equals("selectSeq")) {
                                                                selectSeq = Integer.parseInt(son.value.str);
                                                                flags |= 128;
                                                            }
                                                        }

                                                        // All eight select bits must be set, a full mask of
                                                        // 0xFF.
                                                        if( (flags & 0x1) != 0 && (flags&0x2) != 0 && (flags&0x4) != 0 && (flags&0x8) != 0 && (flags&0x10) != 0 && (flags&0x20) != 0 && (flags&0x40) != 0 && (flags&0x80) != 0 ) {
                                                            DbInterface.DbQuestionAnswerSelect answerSelect = DbInterface.addDbQuestionAnswerSelect(answerSelectList, questionCardSelectID, questionCardItemID, questionCardLineID, questionAnswerID, realAreaCenterX, realAreaCenterY, isSelected, selectSeq);
                                                            if( answerSelect == null ){
                                                                errorState = 1;
                                                            }
                                                        } else {
                                                            System.out.println("ERROR at processGetStudentHomeworkQuestionAnswerCardTransaction invalid packet4");
                                                            errorState = 1;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    // An empty or non-numeric value fails the reply like a rejected line.
                    errorState = 1;
                }
            } else {
                // A parse failure counts as a failed reply.
                errorState = 1;
            }

            // Printing and freeing happen before the result is applied.
            MyXml.printfMyXml(msg, rootList);
            MyXml.freeMyXml(rootList);

            // The entry is looked up only after parsing. If it is gone, the parsed rows are thrown
            // away.
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
            if( errorState == 0 ) {
                if( trans != null ) {
                    // Despite its name, this list is param1 from the question-paper builder, so it
                    // holds question paper IDs.
                    ArrayList<Long> homeowrkIDList = (ArrayList<Long>) trans.param1;
                    // The four lists go to caculateQuestionPaperQuestionAnswerInfo before
                    // relationQuestionPaperAnswerCard attaches the cards, and the papers are
                    // marked OK last.
                    DbInterface.caculateQuestionPaperQuestionAnswerInfo(answerCardList, answerLineList, answerItemList, answerSelectList);
                    DbInterface.relationQuestionPaperAnswerCard(answerCardList);
                    DbInterface.setGetQuestionPaperAnswerCardOK(homeowrkIDList);
                }
            } else {
                // On failure the requested papers are marked failed.
                if( trans != null ) {
                    ArrayList<Long> questionPaperIDList = (ArrayList<Long>) trans.param1;
                    DbInterface.setGetQuestionPaperAnswerCardError(questionPaperIDList);
                }
            }

            // The entry is removed on success and on failure alike.
            if( trans != null ) {
                Transaction.delTransaction(trans.transactionID);
            }
        }
    }

	/**
	 * Queues the adjusted answer of one question-paper page. Unlike the homework commit, only the
	 * answerType 2 answer is needed and sent.
	 */
	public static int buildUploadQuestionPaperAnswerTransaction(
			DbInterface.DbQuestionPaper questionPaper, int pageNO) {
		// The number is drawn before the guest check.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "UPLOADQUESTIONPAPERANSWER";

		// A guest gets nothing queued, and the method returns 0.
		if (!NetInterface.userAccount.equals("guest")) {
			// The write lock covers the page lookup, the state change to 1 and the reading of
			// every line, item and select into the body.
			myquestionPaperLock.writeLock().lock();

			DbInterface.DbQuestionPaperAnswerCard answerCard = null;

			// Finds the answer card for the page, and the first match wins.
			for (int i = 0; i < questionPaper.answerCardList.size(); i++) {
				if (questionPaper.answerCardList.get(i).pageNO == pageNO) {
					answerCard = questionPaper.answerCardList.get(i);
					break;
				}
			}

			// With no card for the page, -1 is returned before any state changes.
			if (answerCard == null) {
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}

			// State 1 is set first. Each failed check below moves it to 3, which
			// reUploadQuestionPaperAnswerTransaction treats as needing a full new request.
			answerCard.uploadDataState = 1;// 准备上传
			// If several answers have type 2, the last one wins.
			DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
			for (int i = 0; i < answerCard.questionAnswerList.size(); i++) {
				if (answerCard.questionAnswerList.get(i).answerType == 2) {
					questionAnswerAdjust = answerCard.questionAnswerList.get(i);
				}
			}
			if (questionAnswerAdjust == null) {
				answerCard.uploadDataState = 3;
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}
			// A size of 0 fails the upload and sets the card to state 3.
			questionAnswerAdjust.fileSize = CommFuncs
					.getFileSize(questionAnswerAdjust.localFile);
			// Each failing check releases the lock itself before returning -1.
			if (questionAnswerAdjust.fileSize == 0) {
				answerCard.uploadDataState = 3;
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}
			questionAnswerAdjust.checkSum = CommFuncs
					.getFileChecksum(questionAnswerAdjust.localFile);
			if (questionAnswerAdjust.checkSum == null) {
				answerCard.uploadDataState = 3;
				myquestionPaperLock.writeLock().unlock();
				return -1;
			}

			// The body has the same layout as the homework commit, minus the original answer.
			StringBuilder body = new StringBuilder(4096);
			body.append("<UploadQuestionPaperAnswerBody>");
			body.append("<QuestionPaperAnswer>");
			body.append("<questionPaperID>" + questionPaper.questionPaperID
					+ "</questionPaperID>");
			// The user in the body is always the logged-in NetInterface.userID, not a parameter.
			body.append("<userID>" + NetInterface.userID + "</userID>");
			body.append("<pageNO>" + pageNO + "</pageNO>");
			body.append("</QuestionPaperAnswer>");
			body.append("<QuestionAnswer>");
			body.append("<QuestionAnswerAdjust>");
			body.append("<questionCardID>"
					+ questionAnswerAdjust.questionCardID + "</questionCardID>");
			body.append("<answerType>" + questionAnswerAdjust.answerType
					+ "</answerType>");
			body.append("<fileSize>" + questionAnswerAdjust.fileSize
					+ "</fileSize>");
			body.append("<checkSum>" + questionAnswerAdjust.checkSum
					+ "</checkSum>");
			// Items follow their line's closing tag and selects follow their item's closing tag,
			// as in the homework commit.
			for (int i = 0; i < answerCard.questionAnserLineList.size(); i++) {
				DbInterface.DbQuestionAnswerLine questionAnswerLine = answerCard.questionAnserLineList
						.get(i);
				body.append("<QuestionAnswerLine>");
				body.append("<questionCardLineID>"
						+ questionAnswerLine.questionCardLineID
						+ "</questionCardLineID>");
				body.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft
						+ "</realAreaLeft>");
				body.append("<realAreaTop>" + questionAnswerLine.realAreaTop
						+ "</realAreaTop>");
				body.append("<realAreaWidth>"
						+ questionAnswerLine.realAreaWidth
						+ "</realAreaWidth>");
				body.append("<realAreaHeight>"
						+ questionAnswerLine.realAreaHeight
						+ "</realAreaHeight>");
				// Each item carries its own questionCardLineID, so it can be matched to its line
				// without nesting.
				body.append("</QuestionAnswerLine>");
				for (int j = 0; j < questionAnswerLine.questionAnserItemList
						.size(); j++) {
					DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList
							.get(j);
					body.append("<QuestionAnswerItem>");
					body.append("<questionCardItemID>"
							+ questionAnswerItem.questionCardItemID
							+ "</questionCardItemID>");
					body.append("<questionCardLineID>"
							+ questionAnswerItem.questionCardLineID
							+ "</questionCardLineID>");
					body.append("<realAreaLeft>"
							+ questionAnswerItem.realAreaLeft
							+ "</realAreaLeft>");
					body.append("<realAreaTop>"
							+ questionAnswerItem.realAreaTop + "</realAreaTop>");
					body.append("<realAreaWidth>"
							+ questionAnswerItem.realAreaWidth
							+ "</realAreaWidth>");
					body.append("<realAreaHeight>"
							+ questionAnswerItem.realAreaHeight
							+ "</realAreaHeight>");
					body.append("</QuestionAnswerItem>");
					for (int k = 0; k < questionAnswerItem.questionAnserSelectList
							.size(); k++) {
						DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList
								.get(k);
						body.append("<QuestionAnswerSelect>");
						body.append("<questionCardSelectID>"
								+ questionAnswerSelect.questionCardSelectID
								+ "</questionCardSelectID>");
						body.append("<questionCardItemID>"
								+ questionAnswerSelect.questionCardItemID
								+ "</questionCardItemID>");
						body.append("<questionCardLineID>"
								+ questionAnswerSelect.questionCardLineID
								+ "</questionCardLineID>");
						body.append("<realAreaCenterX>"
								+ questionAnswerSelect.realAreaCenterX
								+ "</realAreaCenterX>");
						body.append("<realAreaCenterY>"
								+ questionAnswerSelect.realAreaCenterY
								+ "</realAreaCenterY>");
						body.append("<isSelected>"
								+ questionAnswerSelect.isSelected
								+ "</isSelected>");
						body.append("</QuestionAnswerSelect>");
					}
				}
			}
			body.append("</QuestionAnswerAdjust>");
			body.append("</QuestionAnswer>");
			body.append("</UploadQuestionPaperAnswerBody>");

			// Released once the body is complete; the header below needs only local text.
			myquestionPaperLock.writeLock().unlock();

			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion
					+ "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + body.toString().getBytes().length
					+ "\r\n");
			builder.append("\r\n");
			builder.append(body);
			
			// The paper goes in param1 and the boxed page number in param2, which the reply
			// handlers read back in that order.
			Transaction.addTransactionWithParam(transactionID, transactionType,
					command, builder.toString(), questionPaper, pageNO, null, null);
		}
		
		return 0;
	}

	/**
	 * Retries one page of a question-paper upload. Card states 0 and 3 rebuild and resend the
	 * request. Any other state only re-queues the files whose uploadFileState is 3 and returns 0.
	 */
	public static int reUploadQuestionPaperAnswerTransaction(
			DbInterface.DbQuestionPaper questionPaper, int pageNO) {
		DbInterface.DbQuestionAnswer questionAnswerAdjust = null;
		// There is no guest check here, and the write lock is taken at once.
		myquestionPaperLock.writeLock().lock();

		DbInterface.DbQuestionPaperAnswerCard answerCard = null;

		// The page lookup is the same as in the first upload, and the first match wins.
		for (int i = 0; i < questionPaper.answerCardList.size(); i++) {
			if (questionPaper.answerCardList.get(i).pageNO == pageNO) {
				answerCard = questionPaper.answerCardList.get(i);
				break;
			}
		}

		if (answerCard == null) {
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}

		// A card in state 2 takes this file-only branch. A card in state 3 falls through to build
		// a new request.
		if (!(answerCard.uploadDataState == 0 || answerCard.uploadDataState == 3)) {
			// 上传答案完成,只需要上传文件等于3的文件
			for (int i = 0; i < answerCard.questionAnswerList.size(); i++) {
				DbInterface.DbQuestionAnswer questionAnswer = answerCard.questionAnswerList
						.get(i);
				// Only files that failed before, with uploadFileState 3, are queued again.
				if (questionAnswer.uploadFileState == 3) {
					// The first argument is 4 here, while the homework retry passes 2. A null
					// result keeps the file in state 3 for the next retry, and a non-null result
					// moves it to 1.
					if (StFileTrans.addFileTrans(
							4,
							1, // 上传
							questionAnswer.localFile,
							questionAnswer.saveFile,
							questionAnswer.fileSize, questionAnswer,
							answerCard, questionPaper, pageNO,
							null, null) == null) {
						// A null result keeps the file failed, so the next retry picks it up
						// again.
						questionAnswer.uploadFileState = 3;
					} else {
						questionAnswer.uploadFileState = 1;
					}
				}
			}
			// Releases the lock before the early return from the file branch.
			myquestionPaperLock.writeLock().unlock();
			return 0;
		}

		// A new number is drawn only on the rebuild path.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "UPLOADQUESTIONPAPERANSWER";

		// Marks the card in progress again before the answer and file checks.
		answerCard.uploadDataState = 1;// 准备上传
		for (int i = 0; i < answerCard.questionAnswerList.size(); i++) {
			if (answerCard.questionAnswerList.get(i).answerType == 2) {
				questionAnswerAdjust = answerCard.questionAnswerList.get(i);
			}
		}
		if (questionAnswerAdjust == null) {
			answerCard.uploadDataState = 3;
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}
		questionAnswerAdjust.fileSize = CommFuncs
				.getFileSize(questionAnswerAdjust.localFile);
		if (questionAnswerAdjust.fileSize == 0) {
			answerCard.uploadDataState = 3;
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}
		questionAnswerAdjust.checkSum = CommFuncs
				.getFileChecksum(questionAnswerAdjust.localFile);
		if (questionAnswerAdjust.checkSum == null) {
			answerCard.uploadDataState = 3;
			myquestionPaperLock.writeLock().unlock();
			return -1;
		}

		// The body is built the same way as in buildUploadQuestionPaperAnswerTransaction.
		StringBuilder body = new StringBuilder(4096);
		body.append("<UploadQuestionPaperAnswerBody>");
		body.append("<QuestionPaperAnswer>");
		body.append("<questionPaperID>" + questionPaper.questionPaperID
				+ "</questionPaperID>");
		body.append("<userID>" + NetInterface.userID + "</userID>");
		body.append("<pageNO>" + pageNO + "</pageNO>");
		body.append("</QuestionPaperAnswer>");
		body.append("<QuestionAnswer>");
		body.append("<QuestionAnswerAdjust>");
		body.append("<questionCardID>"
				+ questionAnswerAdjust.questionCardID + "</questionCardID>");
		body.append("<answerType>" + questionAnswerAdjust.answerType
				+ "</answerType>");
		body.append("<fileSize>" + questionAnswerAdjust.fileSize
				+ "</fileSize>");
		body.append("<checkSum>" + questionAnswerAdjust.checkSum
				+ "</checkSum>");
		for (int i = 0; i < answerCard.questionAnserLineList.size(); i++) {
			DbInterface.DbQuestionAnswerLine questionAnswerLine = answerCard.questionAnserLineList
					.get(i);
			body.append("<QuestionAnswerLine>");
			body.append("<questionCardLineID>"
					+ questionAnswerLine.questionCardLineID
					+ "</questionCardLineID>");
			body.append("<realAreaLeft>" + questionAnswerLine.realAreaLeft
					+ "</realAreaLeft>");
			body.append("<realAreaTop>" + questionAnswerLine.realAreaTop
					+ "</realAreaTop>");
			body.append("<realAreaWidth>" + questionAnswerLine.realAreaWidth
					+ "</realAreaWidth>");
			body.append("<realAreaHeight>" + questionAnswerLine.realAreaHeight
					+ "</realAreaHeight>");
			body.append("</QuestionAnswerLine>");
			for (int j = 0; j < questionAnswerLine.questionAnserItemList.size(); j++) {
				DbInterface.DbQuestionAnswerItem questionAnswerItem = questionAnswerLine.questionAnserItemList
						.get(j);
				body.append("<QuestionAnswerItem>");
				body.append("<questionCardItemID>"
						+ questionAnswerItem.questionCardItemID
						+ "</questionCardItemID>");
				body.append("<questionCardLineID>"
						+ questionAnswerItem.questionCardLineID
						+ "</questionCardLineID>");
				body.append("<realAreaLeft>"
						+ questionAnswerItem.realAreaLeft + "</realAreaLeft>");
				body.append("<realAreaTop>" + questionAnswerItem.realAreaTop
						+ "</realAreaTop>");
				body.append("<realAreaWidth>"
						+ questionAnswerItem.realAreaWidth + "</realAreaWidth>");
				body.append("<realAreaHeight>"
						+ questionAnswerItem.realAreaHeight
						+ "</realAreaHeight>");
				body.append("</QuestionAnswerItem>");
				for (int k = 0; k < questionAnswerItem.questionAnserSelectList.size(); k++) {
					DbInterface.DbQuestionAnswerSelect questionAnswerSelect = questionAnswerItem.questionAnserSelectList
							.get(k);
					body.append("<QuestionAnswerSelect>");
					body.append("<questionCardSelectID>"
							+ questionAnswerSelect.questionCardSelectID
							+ "</questionCardSelectID>");
					body.append("<questionCardItemID>"
							+ questionAnswerSelect.questionCardItemID
							+ "</questionCardItemID>");
					body.append("<questionCardLineID>"
							+ questionAnswerSelect.questionCardLineID
							+ "</questionCardLineID>");
					body.append("<realAreaCenterX>"
							+ questionAnswerSelect.realAreaCenterX
							+ "</realAreaCenterX>");
					body.append("<realAreaCenterY>"
							+ questionAnswerSelect.realAreaCenterY
							+ "</realAreaCenterY>");
					body.append("<isSelected>"
							+ questionAnswerSelect.isSelected + "</isSelected>");
					body.append("</QuestionAnswerSelect>");
				}
			}
		}
		body.append("</QuestionAnswerAdjust>");
		body.append("</QuestionAnswer>");
		body.append("</UploadQuestionPaperAnswerBody>");

		// Unlocks before the header is built.
		myquestionPaperLock.writeLock().unlock();

		StringBuilder builder = new StringBuilder(1024);
		builder.append("GET MainServer HTTP/1.1\r\n");
		builder.append("ClientType: " + NetInterface.clientType + "\r\n");
		builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
		builder.append("Command: " + command + "\r\n");
		builder.append("Trans: " + transactionID + "\r\n");
		builder.append("ContentType: HTML\r\n");
		builder.append("ContentLength: " + body.toString().getBytes().length
				+ "\r\n");
		builder.append("\r\n");
		builder.append(body);

		// Stores the same params as the first upload, so the reply handler treats both alike.
		Transaction.addTransactionWithParam(transactionID, transactionType,
				command, builder.toString(), questionPaper, pageNO, null, null);
		return 0;
	}

	/**
	 * Records the outcome of a question-paper upload through
	 * DbInterface.setUploadQuestionPaperAnswerDataState and removes the entry.
	 */
	public static void processUploadQuestionPaperAnswerTransaction(
			NetPacket packet) {
		Transaction trans = null;
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		int pageNO = 0;
		long questionAnswerID = 0;
		String AnswerAdjustSaveFile = "";
		int flags = 0;
		int errorState = 0;

		// The reply's Trans number finds the pending upload.
		trans = getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null) {
			// Reads the paper and the page back from param1 and param2 in the order the builders
			// stored them.
			DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper) (trans.param1);
			pageNO = (Integer) (trans.param2);
			// Any status other than 200 sets the page to state 3 and tells the user. The body is
			// not read.
			if (!packet.resCode.str.equals("200")) {
				if (trans != null) {
					DbInterface.setUploadQuestionPaperAnswerDataState(questionPaper,
							pageNO, 0, null, 3);
					delTransaction(trans.transactionID);
				}
				// The fixed failure text goes to the user after the state update.
				MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,上传答案失败,请重新上传答案!");
			} else {
				// Copies the reply body out of the packet for parsing.
				byte[] msg = new byte[packet.body.len];
				CommFuncs.memcpy(packet.msg, msg, packet.body.offset,
						packet.body.len);
				int ret = MyXml.parseMyXml(msg, rootList);
				// A failed parse leaves the page state unchanged, but the entry is still removed
				// below.
				if (ret == 0) {
					for (int i = 0; i < rootList.size() && errorState == 0; i++) {
						MyXml.MyXmlElement root = rootList.get(i);
						// Only ResUploadQuestionPaperAnswerBody elements with children are read.
						if (root.name.str.equals("ResUploadQuestionPaperAnswerBody")
								&& root.childList != null) {
							for (int j = 0; j < root.childList.size() && errorState == 0; j++) {
								MyXml.MyXmlElement element = root.childList
										.get(j);
								// questionPaperID and userID are only parsed, their values are not used
								if (element.name.str.equals("questionPaperID")) {
									Long.parseLong(element.value.str);
									flags |= 1;
								} else if (element.name.str.equals("userID")) {
									Long.parseLong(element.value.str);
									flags |= 2;
								} else if (element.name.str.equals("pageNO")) {
									// The page number from the reply replaces the one taken from
									// the entry.
									pageNO = Integer
											.parseInt(element.value.str);
									flags |= 4;
								} else if (element.name.str.equals("questionAnswerID")) {
									questionAnswerID = Long
											.parseLong(element.value.str);
									flags |= 8;
								} else if (element.name.str
										.equals("AnswerAdjustSaveFile")) {
									AnswerAdjustSaveFile = element.value.str;
									flags |= 0x10;
								}
							}
							// All five fields must be present, a full mask of 0x1F. State 2 stores
							// the server's answer ID and the adjusted save file.
							if ((flags & 1) != 0 && (flags & 2) != 0
									&& (flags & 4) != 0
									&& (flags & 8) != 0
									&& (flags & 0x10) != 0) {
								DbInterface.setUploadQuestionPaperAnswerDataState(
										questionPaper, pageNO, questionAnswerID,
										AnswerAdjustSaveFile, 2);
							} else {
								// Missing fields set the page to state 3 and stop the loops.
								errorState = 1;
								DbInterface.setUploadQuestionPaperAnswerDataState(
										questionPaper, pageNO, 0, null, 3);
							}
						}
					}
				}
				// No message is posted on success here. The entry is removed whether the fields
				// were complete or not.
				MyXml.printfMyXml(msg, rootList);
				MyXml.freeMyXml(rootList);
				// Removal happens on both the complete and the incomplete path.
				delTransaction(trans.transactionID);
			}
		} else {
			// Reached when the reply's number matches no pending entry.
			MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,上传答案失败,请重新上传答案!");
		}
	}

	/**
	 * Sends the paper ID, the answer ID and the user ID under SETUPLOADQUESTIONPAPERANSWERSTATE.
	 * The paper and page go in the entry for the reply handler.
	 */
	public static int buildSetUploadQuestionPaperAnswerStateTransaction(
			DbInterface.DbQuestionPaper questionPaper, long userID, int pageNO,
			long questionAnswerID) {
		// The number is drawn before the guest check.
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "SETUPLOADQUESTIONPAPERANSWERSTATE";

		// A guest gets nothing queued, and the method returns 0.
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder sbBody = new StringBuilder(1024);
			sbBody.append("<SetUploadQuestionPaperAnswerStateBody>");
			sbBody.append("<questionPaperID>"
					+ questionPaper.questionPaperID + "</questionPaperID>");
			sbBody.append("<questionAnswerID>" + questionAnswerID
					+ "</questionAnswerID>");
			sbBody.append("<userID>" + userID + "</userID>");
			sbBody.append("</SetUploadQuestionPaperAnswerStateBody>");
			String body = sbBody.toString();

			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion
					+ "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: HTML\r\n");
			builder.append("ContentLength: " + body.getBytes().length
					+ "\r\n");
			builder.append("\r\n");
			builder.append(body);

			// Stores the paper and page in the same slots as the upload builders.
			Transaction.addTransactionWithParam(transactionID, transactionType,
					command, builder.toString(), questionPaper, pageNO, null, null);
		}
		return 0;
	}

	/**
	 * Only the status code matters. 200 posts the upload-OK message and anything else the error
	 * message with its fixed text. No paper state changes here, and the body is not read.
	 */
	public static void processSetUploadQuestionPaperAnswerStateTransaction(
			NetPacket packet) {
		Transaction trans = null;
		// The reply's Trans number finds the pending entry.
		trans = getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null) {
			DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper) (trans.param1);
			int pageNO = (Integer) (trans.param2);

			// Any status other than 200 sends the failure message.
			if (!packet.resCode.str.equals("200")) {
				MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,上传答案失败,请重新上传答案!");
			} else {
				MyHandler.sendMessage(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWEROK);
			}
			// The entry is removed on both outcomes before returning.
			delTransaction(trans.transactionID);
			return;
		}

		// Reached when no entry matches; the user gets the same failure text.
		MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,上传答案失败,请重新上传答案!");
	}

  // get assignment homework
    public static int buildGetAssignmentHomeworkTransaction(long teacherID, long courseID, long classID, int begRecord, int endRecord) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETASSIGNMENTHOMEWORKLIST";
        // Requests homework assigned by a teacher, filtered by course and class, records begRecord
        // to endRecord. A guest gets nothing queued.
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            String body = "<AssignmentHomework>" + "<teacherID>" + teacherID + "</teacherID>" +
                    "<courseID>" + courseID + "</courseID>" + "<classID>" +
                    classID + "</classID>" + "<begRecord>" + begRecord +
                    "</begRecord>" + "<endRecord>" + endRecord + "</endRecord>" + "</AssignmentHomework>";
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            addTransaction(transactionID, transactionType, command, builder.toString());
        }
        return (0);
    }

    /**
     * Adds each complete line of the assigned-homework reply through
     * DbInterface.addCorrectHomework, then passes the entry to MyHandler without removing it.
     */
    public static void processGetAssignmentHomeworkTransaction(NetPacket packet) {
        MyXml.MyXmlElement root;
        MyXml.MyXmlElement rootChild;
        MyXml.MyXmlElement element;
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
        int ret;
        int i, j, k;
        byte[] msg;
        int errorState = 0;
        msg = new byte[packet.body.len];
        CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
        ret = MyXml.parseMyXml(msg, rootList);
        // A failed parse adds nothing, but the message below is still posted.
        if (ret == 0) {
            for (i = 0; i < rootList.size() && errorState==0; i++) {
                root = rootList.get(i);
                // Only ASSIGNMENTHOMEWORK elements with children are read; each line child is one
                // homework.
                if (root.name.str.equals("ASSIGNMENTHOMEWORK") && root.childList != null) {
                    for (j = 0; j < root.childList.size() && errorState==0; j++) {
                        rootChild = root.childList.get(j);
                        // Line children without their own children are skipped.
                        if (rootChild.name.str.equals("line") && rootChild.childList != null) {
                            // All nineteen fields are reset for each line.
                            long homeworkID = 0;
                            String homeworkName = "";
                            long questionCardID = 0;
                            long questionPaperID = 0;
                            String questionPaperName = "";
                            long courseID = 0;
                            String courseName = "";
                            long classID = 0;
                            String className = "";
                            long teacherID = 0;
                            String teacherName = "";
                            String assignmentTime = "";
                            float fullScore = 0;
                            int pages = 0;
                            int correctState = 0;
                            String remark = "";
                            int shouldSubmitstudents = 0;
                            int alreadySubmitStudents = 0;
                            int alreadyCorrectedStudents = 0;
                            // Nineteen fields take bits 0x00001 through 0x40000, a full mask of
                            // 0x7FFFF.
                            int validFlag = 0;

                            for (k = 0; k < rootChild.childList.size() && errorState==0; k++) {
                                element = rootChild.childList.get(k);
                                if (element.name.str.equals("homeworkID")) {
                                    homeworkID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000001;
                                } else if (element.name.str.equals("homeworkName")) {
                                    homeworkName = element.value.str;
                                    validFlag |= 0x00000002;
                                } else if (element.name.str.equals("questionCardID")) {
                                    questionCardID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000004;
                                } else if (element.name.str.equals("questionPaperID")) {
                                    questionPaperID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000008;
                                } else if (element.name.str.equals("questionPaperName")) {
                                    questionPaperName = element.value.str;
                                    validFlag |= 0x00000010;
                                } else if (element.name.str.equals("courseID")) {
                                    courseID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000020;
                                } else if (element.name.str.equals("courseName")) {
                                    courseName = element.value.str;
                                    validFlag |= 0x00000040;
                                } else if (element.name.str.equals("classID")) {
                                    classID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000080;
                                } else if (element.name.str.equals("className")) {
                                    className = element.value.str;
                                    validFlag |= 0x00000100;
                                } else if (element.name.str.equals("teacherID")) {
                                    teacherID = Long.parseLong(element.value.str);
                                    validFlag |= 0x00000200;
                                } else if (element.name.str.equals("teacherName")) {
                                    teacherName = element.value.str;
                                    validFlag |= 0x00000400;
                                } else if (element.name.str.equals("assignmentTime")) {
                                    assignmentTime = element.value.str;
                                    validFlag |= 0x00000800;
                                } else if (element.name.str.equals("fullScore")) {
                                    fullScore = Float.parseFloat(element.value.str);
                                    validFlag |= 0x00001000;
                                } else if (element.name.str.equals("pages")) {
                                    pages = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00002000;
                                } else if (element.name.str.equals("correctState")) {
                                    correctState = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00004000;
                                } else if (element.name.str.equals("remark")) {
                                    remark = element.value.str;
                                    validFlag |= 0x00008000;
                                } else if (element.name.str.equals("shouldSubmitstudents")) {
                                    // String.equals is case-sensitive, so the tag must be spelled
                                    // shouldSubmitstudents exactly as written here.
                                    shouldSubmitstudents = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00010000;
                                } else if (element.name.str.equals("alreadySubmitStudents")) {
                                    alreadySubmitStudents = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00020000;
                                } else if (element.name.str.equals("alreadyCorrectedStudents")) {
                                    alreadyCorrectedStudents = Integer.parseInt(element.value.str);
                                    validFlag |= 0x00040000;
                                }
                            }

                            // Any clear bit rejects the line and stops the loops.
                            if ((validFlag & 0x00000001) != 0 && (validFlag & 0x00000002) != 0 && (validFlag & 0x00000004) != 0 && (validFlag & 0x00000008) != 0
                                    && (validFlag & 0x00000010) != 0 && (validFlag & 0x00000020) != 0 && (validFlag & 0x00000040) != 0 && (validFlag & 0x00000080) != 0
                                    && (validFlag & 0x00000100) != 0 && (validFlag & 0x00000200) != 0 && (validFlag & 0x00000400) != 0 && (validFlag & 0x00000800) != 0
                                    && (validFlag & 0x00001000) != 0 && (validFlag & 0x00002000) != 0 && (validFlag & 0x00004000) != 0 && (validFlag & 0x00008000) != 0
                                    && (validFlag & 0x00010000) != 0 && (validFlag & 0x00020000) != 0 && (validFlag & 0x00040000) != 0) {
                                // A null from addCorrectHomework stops the remaining lines, but
                                // earlier homework stays added.
                                if (DbInterface.addCorrectHomework(homeworkID, homeworkName, questionCardID,
                                        questionPaperID, questionPaperName, courseID, courseName, classID, className,
                                        teacherID, teacherName, assignmentTime, fullScore, pages, correctState, remark,
                                        shouldSubmitstudents, alreadySubmitStudents, alreadyCorrectedStudents) == null) {
                                    errorState = 1;
                                }
                            } else {
                                // The log names the handler, and errorState stops the loops.
                                System.out.println("ERROR at processGetAssignmentHomeworkListTransaction invalid packet");
                                errorState = 1;
                            }
                        }
                    }
                }
            }
        }
        // Printing and freeing run whether or not the parse succeeded.
        MyXml.printfMyXml(msg, rootList);
        MyXml.freeMyXml(rootList);
        // The entry goes to MyHandler even when rows were rejected, and it stays in
        // transactionList.
        Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
        if(trans!=null) {
            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_TRANSACTION, trans);
        }
    }

    /**
     * Sends the same GETHOMEWORKQUESTIONCARDINFO request as the homework version, with process
     * type 3. That makes the shared reply handler attach the cards to correct-homework records and
     * continue with getCorrectHomeworkInfo.
     */
    public static int buildGetCorrectHomeworkQuestionCardInfoTransaction(DbInterface.DbHomework homework, ArrayList<Long> questionCardIDList) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETHOMEWORKQUESTIONCARDINFO";
        // A guest gets nothing queued, but the number above has already been drawn.
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            StringBuilder sbBody = new StringBuilder(1024);
            sbBody.append("<HomeworkQuestionCard>");
            sbBody.append("<questionCardIDLen>" + questionCardIDList.size() + "</questionCardIDLen>");
            for(int i=0;i<questionCardIDList.size();i++){
                sbBody.append("<questionCardID>" + String.valueOf(questionCardIDList.get(i)) +"</questionCardID>");
            }
            sbBody.append("</HomeworkQuestionCard>");
            String body = sbBody.toString();
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            // The list, the process type and the homework go in the same slots the shared handler
            // reads.
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionCardIDList, 3, homework, null);
        }
        return (0);
    }

    /**
     * Requests the items of one question paper and card. The homework goes in param1 so the reply
     * can set its getQuestionItemState.
     */
    public static int buildGetQuestionPaperItemTransaction(DbInterface.DbHomework homework, long questionPaperID, long questionCardID) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETQUESTIONPAPERITEM";
        // A guest gets nothing queued, and the method returns 0.
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            String body = "<QuestionItem>" + "<questionPaperID>" + questionPaperID + "</questionPaperID>" +
                    "<questionCardID>" + questionCardID + "</questionCardID>" + "</QuestionItem>";
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            // Only the homework is stored; the reply handler reads param1.
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), homework, null, null, null);
        }
        return (0);
    }

    /**
     * Parses the question items for a homework's paper, links them to the homework, and then
     * checks whether all the correct-homework data is downloaded.
     */
    public static void processGetQuestionPaperItemTransaction(NetPacket packet) {
        MyXml.MyXmlElement root;
        MyXml.MyXmlElement rootChild;
        MyXml.MyXmlElement element;
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
        ArrayList<DbInterface.DbQuestionItem> questionItemList = new ArrayList<DbInterface.DbQuestionItem>();
        // Stays 0 unless the reply carries a questionCardID element.
        long questionCardID = 0;
        int res;
        int i, j, k;
        byte[] msg;
        int errorState = 0;
        // A non-200 status only sets getQuestionItemState to 3 and removes the entry. Unlike a
        // status-200 reply, it does not go on to check the download state.
        if(!packet.resCode.str.equals("200")){
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
            if(trans!=null){
                DbInterface.DbHomework homework = (DbInterface.DbHomework)trans.param1;
                // State 3 marks the item download as failed.
                homework.getQuestionItemState = 3;
                Transaction.delTransaction(trans.transactionID);
            }
        }
        else {
            // Copies the reply body out of the packet for parsing.
            msg = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
            res = MyXml.parseMyXml(msg, rootList);
            // A failed parse skips the walk, but the result is still applied below with no items.
            if (res == 0) {
                for (i = 0; i < rootList.size() && errorState == 0; i++) {
                    root = rootList.get(i);
                    if (root.name.str.equals("QUESTIONPAPERITEM") && root.childList != null) {
                        for (j = 0; j < root.childList.size() && errorState == 0; j++) {
                            rootChild = root.childList.get(j);
                            // questionCardID is a direct child of QUESTIONPAPERITEM, not part of a
                            // line. The last one seen wins, and it stays 0 if absent.
                            if(rootChild.name.str.equals("questionCardID")){
                                questionCardID =  Long.parseLong(rootChild.value.str);
                            }
                            else if (rootChild.name.str.equals("line") && rootChild.childList != null) {
                                // Each line is one question item, and all seven fields are reset
                                // per line.
                                long questionItemID = 0;
                                long questionID = 0;
                                long rootQuestionID = 0;
                                int itemType = 0;
                                int itemSeq = 0;
                                float fullScore = 0;
                                String standardAnswer = null;
                                // Seven fields take bits 0x01 through 0x40, a full mask of 0x7F.
                                int validFlag = 0;
                                for (k = 0; k < rootChild.childList.size() && errorState == 0; k++) {
                                    element = rootChild.childList.get(k);
                                    if (element.name.str.equals("questionItemID")) {
                                        questionItemID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000001;
                                    } else if (element.name.str.equals("questionID")) {
                                        questionID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000002;
                                    } else if (element.name.str.equals("rootQuestionID")) {
                                        rootQuestionID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000004;
                                    } else if (element.name.str.equals("itemType")) {
                                        itemType = Integer.parseInt(element.value.str);
                                        validFlag |= 0x00000008;
                                    } else if (element.name.str.equals("itemSeq")) {
                                        itemSeq = Integer.parseInt(element.value.str);
                                        validFlag |= 0x00000010;
                                    } else if (element.name.str.equals("fullScore")) {
                                        fullScore = Float.parseFloat(element.value.str);
                                        validFlag |= 0x00000020;
                                    } else if (element.name.str.equals("standAnswer")) {
                                        // The tag is named standAnswer. An empty value leaves
                                        // standardAnswer null but still counts as present.
                                        if(element.value.len>0)
                                            standardAnswer = element.value.str;
                                        validFlag |= 0x00000040;
                                    }
                                }

                                // Any clear bit rejects the line and stops the loops.
                                if ((validFlag & 0x00000001) != 0 && (validFlag & 0x00000002) != 0 && (validFlag & 0x00000004) != 0 && (validFlag & 0x00000008) != 0
                                        && (validFlag & 0x00000010) != 0 && (validFlag & 0x00000020) != 0 && (validFlag & 0x00000040) != 0) {
                                    // A null result from addDbQuestionPaperItem fails the reply.
                                    if (DbInterface.addDbQuestionPaperItem(questionItemList, questionItemID, questionID, rootQuestionID, itemType, itemSeq, fullScore, standardAnswer) == null) {
                                        errorState = 1;
                                    }
                                } else {
                                    System.out.println("ERROR at processGetQuestionPaperItemTransaction invalid packet");
                                    errorState = 1;
                                }
                            }
                        }
                    }
                }
            }
            // Printing and freeing run before the items are linked.
            MyXml.printfMyXml(msg, rootList);
            MyXml.freeMyXml(rootList);
            // If no entry matches, the parsed items are dropped.
            Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
            if(trans!=null) {
                DbInterface.DbHomework dbHomework = (DbInterface.DbHomework)trans.param1;
                // 2: download finished, 3: download failed.
                if (errorState == 0) {
                    // relationHomeworkQuestionPaperItem returning 0 means success and gives state
                    // 2. Any other value gives 3.
                    res = DbInterface.relationHomeworkQuestionPaperItem(questionItemList, questionCardID, dbHomework);
                    // A clean parse can still end in state 3 if linking fails.
                    if ((res == 0)) {
                        dbHomework.getQuestionItemState = 2;
                    } else {
                        dbHomework.getQuestionItemState = 3;
                    }
                }
                else{
                    dbHomework.getQuestionItemState = 3;
                }
                // The entry is removed before the download-state check, which can queue further
                // requests.
                Transaction.delTransaction(trans.transactionID);

                // Results 1 and 2 fetch more with getCorrectHomeworkInfo. Anything else posts
                // MY_MESSAGE_GETCORRECTHOMEWORKINFOOK, whether this reply succeeded or failed.
                res = DbInterface.checkCorrectHomeworkAllInfoDownloadState(dbHomework);
                if (res != 1 && res != 2) {
                    MyHandler.sendMessage(MyMessage.MY_MESSAGE_GETCORRECTHOMEWORKINFOOK);
                }
                else{

                    DbInterface.getCorrectHomeworkInfo(dbHomework);
                }
            }
        }
    }

    /**
     * Requests every submission for one homework. homeworkID is passed separately from the
     * homework object, and only the object goes in param1.
     */
    public static int buildGetAssignmentHomeworkSubmitTransaction(DbInterface.DbHomework homework, long homeworkID) {
        // Alert the transID.
        int transactionID = getTransactionID();
        int transactionType = 1;
        String command = "GETASSIGNMENTHOMEWORKSUBMIT";
        // A guest gets nothing queued, but the number above has already been drawn.
        if (!NetInterface.userAccount.equals("guest")) {
            //Make body.
            String body = "<HomeworkSubmit>" + "<homeworkID>" + homeworkID + "</homeworkID>" + "</HomeworkSubmit>";
            //make final sendpacket.
            StringBuilder builder = new StringBuilder(1024);
            builder.append("GET MainServer HTTP/1.1\r\n");
            builder.append("ClientType: " + NetInterface.clientType + "\r\n");
            builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            builder.append("Command: " + command + "\r\n");
            builder.append("Trans: " + transactionID + "\r\n");
            builder.append("ContentType: HTML\r\n");
            builder.append("ContentLength: " + body.getBytes().length + "\r\n");
            builder.append("\r\n");
            builder.append(body);
            // Stores the homework for the reply handler, which attaches each submission to it.
            addTransactionWithParam(transactionID, transactionType, command, builder.toString(), homework, null, null, null);
        }
        return (0);
    }

    /**
     * Attaches each complete submission line to the homework from param1, then links the
     * submissions to their answer cards and checks the download state.
     */
    public static void processGetAssignmentHomeworkSubmitTransaction(NetPacket packet) {
        MyXml.MyXmlElement root;
        MyXml.MyXmlElement rootChild;
        MyXml.MyXmlElement element;
        ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
        Transaction trans;
        // Stays null when the reply's number matches no entry.
        DbInterface.DbHomework dbHomework = null;
        int res;
        int i, j, k;
        byte[] msg;
        int errorState = 0;
        // A non-200 status only sets getSubmitState to 3 and removes the entry.
        if(!packet.resCode.str.equals("200")){
            trans = Transaction.getTransaction(((NetPacket.PacketTrans)(packet.transHdr.additional)).transID);
            if(trans!=null){
                DbInterface.DbHomework homework = (DbInterface.DbHomework)trans.param1;
                // State 3 marks the submission download as failed.
                homework.getSubmitState = 3;
                Transaction.delTransaction(trans.transactionID);
            }
        }
        else {
            // The entry is looked up before parsing, because each submission is attached to its
            // homework. Without an entry, dbHomework stays null.
            trans = Transaction.getTransaction(((NetPacket.PacketTrans) (packet.transHdr.additional)).transID);
            if (trans != null) {
                DbInterface.DbHomework homework = (DbInterface.DbHomework) trans.param1;
                dbHomework = homework;
            }
            // Copies the reply body out of the packet for parsing.
            msg = new byte[packet.body.len];
            CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
            res = MyXml.parseMyXml(msg, rootList);
            if (res == 0) {
                for (i = 0; i < rootList.size() && errorState == 0; i++) {
                    root = rootList.get(i);
                    if (root.name.str.equals("ASSIGNMENTHOMEWORKSUBMIT") && root.childList != null) {
                        for (j = 0; j < root.childList.size() && errorState == 0; j++) {
                            rootChild = root.childList.get(j);
                            // Each line child is one submission.
                            if (rootChild.name.str.equals("line") && rootChild.childList != null) {
                                long homeworkID = 0;
                                long userID = 0;
                                String userName = null;
                                String studentID = null;
                                float score = 0;
                                int state = 0;
                                String submitTime = null;

                                // Seven fields take bits 0x01 through 0x40, a full mask of 0x7F.
                                int validFlag = 0;
                                for (k = 0; k < rootChild.childList.size() && errorState == 0; k++) {
                                    element = rootChild.childList.get(k);
                                    if (element.name.str.equals("homeworkID")) {
                                        homeworkID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000001;
                                    } else if (element.name.str.equals("userID")) {
                                        userID = Long.parseLong(element.value.str);
                                        validFlag |= 0x00000002;
                                    } else if (element.name.str.equals("userName")) {
                                        // userName, studentID and submitTime stay null when their
                                        // tag is empty, but the tag still counts as present.
                                        if (element.value.len > 0)
                                            userName = element.value.str;
                                        validFlag |= 0x00000004;

                                    } else if (element.name.str.equals("studentID")) {
                                        if (element.value.len > 0)
                                            studentID = element.value.str;
                                        validFlag |= 0x00000008;

                                    } else if (element.name.str.equals("score")) {
                                        score = Float.parseFloat(element.value.str);
                                        validFlag |= 0x00000010;
                                    } else if (element.name.str.equals("state")) {
                                        state = Integer.parseInt(element.value.str);
                                        validFlag |= 0x00000020;
                                    } else if (element.name.str.equals("submitTime")) {
                                        if (element.value.len > 0)
                                            submitTime = element.value.str;
                                        validFlag |= 0x00000040;
                                    }
                                }

                                // Any clear bit rejects the line and stops the loops.
                                if ((validFlag & 0x00000001) != 0 && (validFlag & 0x00000002) != 0 && (validFlag & 0x00000004) != 0
                                        && (validFlag & 0x00000008) != 0 && (validFlag & 0x00000010) != 0 && (validFlag & 0x00000020) != 0
                                        && (validFlag & 0x00000040) != 0) {
                                    // A null result from the add call fails the reply.
                                    if (DbInterface.addDbHomeworkSubmitWithDbHomeworkPtr(dbHomework, homeworkID, userID, userName, studentID, score, state, submitTime) == null) {
                                        errorState = 1;
                                    }
                                } else {
                                    System.out.println("ERROR at processGetAssignmentHomeworkSubmitTransaction invalid packet");
                                    errorState = 1;
                                }
                            }
                        }
                    }
                }
            }
            // Printing and freeing run before the result is applied.
            MyXml.printfMyXml(msg, rootList);
            MyXml.freeMyXml(rootList);
            // With no entry, the parsed submissions have no homework to update, and nothing else
            // happens.
            if (trans != null) {
                DbInterface.DbHomework homework = (DbInterface.DbHomework) trans.param1;
                // 2: download finished, 3: download failed.
                if (errorState == 0) {
                    // On success, state 2 is set before the submissions are linked to their answer
                    // cards.
                    homework.getSubmitState = 2;
                    // Linking runs before the download check, so the check sees the linked state.
                    DbInterface.relationDbHomeworkSubmitQuestionAnswerCard(homework);

                    // Results 1 and 2 fetch more with getCorrectHomeworkInfo. Anything else posts
                    // MY_MESSAGE_GETCORRECTHOMEWORKINFOOK.
                    res = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
                    if (res != 1 && res != 2) {
                        MyHandler.sendMessage(MyMessage.MY_MESSAGE_GETCORRECTHOMEWORKINFOOK);
                    }
                    else{
                        DbInterface.getCorrectHomeworkInfo(homework);
                    }

                }
                else{
                    // On failure getCorrectHomeworkInfo is called directly, without the download
                    // check.
                    homework.getSubmitState = 3;
                    DbInterface.getCorrectHomeworkInfo(homework);
                }

                // The entry is removed on success and on failure alike.
                Transaction.delTransaction(trans.transactionID);
            }
        }
    }

    /**
     *服务端返回结构体信息 XML格式
     *
     * <ANSWERCARDBODY>
     *     <requestHomeworkID>homeworkID</requestHomeworkID>
     *      <ANSWERCARD>
     *          <line>
     *              <homeworkID>homeworkID</homeworkID>
     *              <answerUserID>answerUserID</answerUserID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <questionCardID>cardID</questionCardID>
     *              <pageNO>num</pageNO>
     *              <userID>userID</userID>
     *              <userName>userName</userName>
     *              <answerType>type</answerType>
     *              <answerTime>time</answerTime>
     *              <saveFile>file</saveFile>
     *              <fileSize>size</fileSize>
     *              <checkSum>checkSum</checkSum>
     *          </line>
     *      </ANSWERCARD>
     *
     *      <ANSWERCARDLINE>
     *          <line>
     *              <questionCardLineID>line</questionCardLineID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <questionCardID>cardID</questionCardID>
     *              <itemType>line type</itemType>
     *              <pageNO>num</pageNO>
     *              <begLineNO>startNO</begLineNO>
     *              <endLineNO>endNO</endLineNO>
     *              <realAreaLeft>left</realAreaLeft>
     *              <realAreaTop>top</realAreaTop>
     *              <realAreaWidth>width</realAreaWidth>
     *              <realAreaHeight>height</realAreaHeight>
     *          </line>
     *      </ANSWERCARDLINE>
     *
     *      <ANSWERCARDITEM>
     *          <line>
     *              <questionCardItemID>itemID</questionCardItemID>
     *              <questionCardLineID>lineID</questionCardLineID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <realAreaLeft>left</realAreaLeft>
     *              <realAreaTop>top</realAreaTop>
     *              <realAreaWidth>width</realAreaWidth>
     *              <realAreaHeight>height</realAreaHeight>
     *              <isCorrect>correct</isCorrect>
     *              <score>score</score>
     *              <itemSeq> 序号 </itemSeq>
     *          </line>
     *      </ANSWERCARDITEM>
     *
     *      <ANSWERCARDSELECT>
     *          <line>
     *              <questionCardSelectID>selectID</questionCardSelectID>
     *              <questionCardItemID>itemID</questionCardItemID>
     *              <questionCardLineID>lineID</questionCardLineID>
     *              <questionAnswerID>answerID</questionAnswerID>
     *              <realAreaCenterX>x</realAreaCenterX>
     *              <realAreaCenterY>y</realAreaCenterY>
     *              <isSelected>choose</isSelected>
     *              <selectSeq> 序号 </selectSeq>
     *          </line>
     *      </ANSWERCARDSELECT>
     * </ANSWERCARDBODY>
     *
     * */
    public static int buildGetHomeworkQuestionAnswerCardTransaction(
            DbInterface.DbHomework homework, long workID, long stuID, int pageNO ) {
        // Requests one student's answer card for one page of a homework. workID and stuID go into
        // the body; the homework object only goes in param1 so the reply can set its
        // getAnswerCardState.
        int transactionID, transactionType;
        String command;
        String body;
        StringBuilder stringBuilder;

        // The number is drawn before the guest check.
        transactionID = getTransactionID();
        transactionType = 1;
        command = "GETHOMEWORKQUESTIONANSWERCARD";
        // A guest gets nothing queued, and the method returns 0.
        if( !NetInterface.userAccount.equals("guest") ) {
            body = "<HomeworkQuestionAnswerCard><homeworkID>" + workID + "</homeworkID>"
                    + "<userID>" + stuID + "</userID>"
                    + "<pageNO>" + pageNO + "</pageNO>"
                    + "</HomeworkQuestionAnswerCard>";
            stringBuilder = new StringBuilder(1024);
            stringBuilder.append("GET MainServer HTTP/1.1\r\n");
            stringBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
            stringBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            stringBuilder.append("Command: " + command + "\r\n");
            stringBuilder.append("Trans: " + transactionID + "\r\n");
            stringBuilder.append("ContentType: HTML\r\n");
            stringBuilder.append("ContentLength: " + body.getBytes().length + "\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append(body);

            // Only the homework is stored in the entry; the reply handler reads param1.
            Transaction.addTransactionWithParam(transactionID, transactionType, command, stringBuilder.toString(), homework, null, null, null);
        }
        return 0;
    }

    /**
     * Parses one student's answer card for a homework being corrected into four flat lists. On
     * success it links them to the homework and checks the download state; on failure it sets
     * state 3 and asks for the homework info again.
     */
    public static void processGetHomeworkQuestionAnswerCardTransaction( NetPacket packet ){
        int ret;
        Transaction transaction = null;
        DbInterface.DbHomework homework;
        ArrayList<MyXml.MyXmlElement> rootElements = new ArrayList<>();
        MyXml.MyXmlElement rootElement;
        MyXml.MyXmlElement cardElement, lineElement;
        // The four lists gather the rows first; they are linked only if the reply is accepted.
        ArrayList<DbInterface.DbHomeworkAnswerCard> dbHomeworkAnswerCards = new ArrayList<>();//结构体暂存，用于后面的链接组成
        ArrayList<DbInterface.DbQuestionAnswerLine> dbQuestionAnswerLines = new ArrayList<>();
        ArrayList<DbInterface.DbQuestionAnswerItem> dbQuestionAnswerItems = new ArrayList<>();
        ArrayList<DbInterface.DbQuestionAnswerSelect> dbQuestionAnswerSelects = new ArrayList<>();

        // These locals are shared by all four sections and reset at the start of each line.
        long homeworkID, answerUserID, questionAnswerID, questionCardID, userID, fileSize;
        String userName, answerTime, saveFile, checkSum;
        long questionCardLineID;
        int realAreaCenterX, realAreaCenterY;
        long questionCardItemID, questionCardSelectID;
        int pageNO, begLineNO, endLineNO;
        int answerType, itemType, itemSeq, selectSeq, isCorrect, isSelected;
        int realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight;
        float score;
        int necessaryBits, flags;
        byte[] msg;
        int errorState = 0;

        // Any status other than 200 sets getAnswerCardState to 3 and removes the entry without
        // reading the body.
        if( !packet.resCode.str.equals("200")) {
            transaction = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
            if (transaction != null) {
                homework = (DbInterface.DbHomework) transaction.param1;
                // State 3 marks the answer-card download as failed.
                homework.getAnswerCardState = 3;
                Transaction.delTransaction(transaction.transactionID);
            }
            return;
        }

        // The entry is looked up before parsing. If it is missing, parsing still happens, but the
        // result is dropped after the walk.
        transaction = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
        if( transaction != null ) {
            homework = (DbInterface.DbHomework) transaction.param1;
        }

        // Copies the reply body out of the packet for parsing.
        msg = new byte[packet.body.len];
        CommFuncs.memcpy( packet.msg, msg, packet.body.offset, packet.body.len );

        // A failed parse skips the walk, and the parsed lists stay empty.
        ret = MyXml.parseMyXml(msg, rootElements);
        if (ret == 0) {
            //分开处理工单ANSWERCARDBODY，如有链表，各自处理
            for( int i = 0; i < rootElements.size() && errorState == 0; i++ ){
                rootElement = rootElements.get(i);
                // The body is walked in four sections, ANSWERCARD, ANSWERCARDLINE, ANSWERCARDITEM
                // and ANSWERCARDSELECT, plus an optional requestHomeworkID.
                if (rootElement.name.str.equals("ANSWERCARDBODY")) {
                    if( rootElement.childList == null ) {
                        continue;
                    }
                    // 工单下子节点处理
                    for( int j = 0; j < rootElement.childList.size() && errorState == 0; j++ ) {
                        cardElement = rootElement.childList.get(j);
                        // Each ANSWERCARD line sets homeworkID again before it is used.
                        if (cardElement.name.str.equals("requestHomeworkID") ){
                            homeworkID = Long.parseLong(cardElement.value.str);
                        } else if( cardElement.name.str.equals("ANSWERCARD")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // All fields are reset per line. String fields start as null,
                                    // and any of them stays null when its tag is empty.
                                    homeworkID = answerUserID = questionAnswerID = questionCardID = userID = fileSize = 0 ;
                                    // An empty userName, answerTime, saveFile or checkSum stays
                                    // null but its tag still counts as present.
                                    userName = answerTime = saveFile = checkSum = null;
                                    answerType = pageNO = flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        if (itemPt.name.str.equals("homeworkID") ){
                                            homeworkID = Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("answerUserID")) {
                                            answerUserID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("questionCardID")){
                                            questionCardID = Long.parseLong(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("pageNO")){
                                            pageNO = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("userID")) {
                                            userID = Long.parseLong(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("userName")) {
                                            if( itemPt.value.len > 0 )
                                                userName = itemPt.value.str;
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("answerType")) {
                                            answerType = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;

                                        } else if( itemPt.name.str.equals("answerTime")) {
                                            if( itemPt.value.len > 0 )
                                                answerTime = itemPt.value.str;
                                            flags |= 0x100;

                                        } else if( itemPt.name.str.equals("saveFile")) {
                                            if( itemPt.value.len > 0 )
                                                saveFile = itemPt.value.str;
                                            flags |= 0x200;

                                        } else if( itemPt.name.str.equals("fileSize")) {
                                            fileSize = Long.parseLong(itemPt.value.str);
                                            flags |= 0x400;

                                        } else if( itemPt.name.str.equals("checkSum")) {
                                            if( itemPt.value.len > 0 )
                                                checkSum = itemPt.value.str;
                                            flags |= 0x800;
                                        }
                                    }
                                    // necessaryBits is the full twelve-bit mask 0xFFF. The line
                                    // passes only when flags holds every one of those bits.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 |
                                            0x80 | 0x100 | 0x200 | 0x400 | 0x800;
                                    // A missing field logs, sets errorState and breaks out of the
                                    // line loop.
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    // addCorrectDbHomeworkAnswerCard is used for this card, and a
                                    // null result fails the reply.
                                    if ( DbInterface.addCorrectDbHomeworkAnswerCard( dbHomeworkAnswerCards,
                                            homeworkID, answerUserID, questionAnswerID, questionCardID, pageNO, userID, userName, answerType, answerTime, saveFile, fileSize, checkSum ) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        } else if( cardElement.name.str.equals("ANSWERCARDLINE")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // Line rows reset eleven fields, and their full mask is 0x7FF.
                                    questionCardLineID = questionAnswerID = questionCardID = 0;
                                    itemType = pageNO = begLineNO = endLineNO = 0;
                                    realAreaLeft = realAreaTop = realAreaWidth = realAreaHeight = 0;
                                    flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        if( itemPt.name.str.equals("questionCardLineID")){
                                            questionCardLineID =Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionCardID")) {
                                            questionCardID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("itemType")){
                                            itemType = Integer.parseInt(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("pageNO")) {
                                            pageNO =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("begLineNO")) {
                                            begLineNO =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("endLineNO")) {
                                            endLineNO =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("realAreaLeft")) {
                                            realAreaLeft =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;

                                        } else if( itemPt.name.str.equals("realAreaTop")) {
                                            realAreaTop =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x100;

                                        } else if( itemPt.name.str.equals("realAreaWidth")) {
                                            realAreaWidth =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x200;

                                        } else if( itemPt.name.str.equals("realAreaHeight")) {
                                            realAreaHeight = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x400;
                                        }
                                    }
                                    // Builds the eleven-bit mask 0x7FF for line rows.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80
                                            | 0x100 | 0x200 | 0x400;
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    if ( DbInterface.addDbQuestionAnswerLine( dbQuestionAnswerLines,
                                            questionCardLineID, questionAnswerID, questionCardID, itemType, pageNO, begLineNO,
                                            endLineNO, realAreaLeft, realAreaTop, realAreaWidth, realAreaHeight ) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        else if( cardElement.name.str.equals("ANSWERCARDITEM")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // Item rows reset ten fields, and their full mask is 0x3FF.
                                    questionCardItemID = questionCardLineID = questionAnswerID = 0;
                                    realAreaLeft = realAreaTop = realAreaWidth = realAreaHeight = 0;
                                    isCorrect = 0;
                                    score = 0.0f;
                                    itemSeq = 0 ;
                                    flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        if( itemPt.name.str.equals("questionCardItemID")){
                                            questionCardItemID =Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("questionCardLineID")) {
                                            questionCardLineID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("realAreaLeft")) {
                                            realAreaLeft =Integer.parseInt(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("realAreaTop")) {
                                            realAreaTop =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("realAreaWidth")) {
                                            realAreaWidth =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("realAreaHeight")) {
                                            realAreaHeight =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("isCorrect")) {
                                            isCorrect =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;

                                        } else if( itemPt.name.str.equals("score")) {
                                            score = Float.parseFloat(itemPt.value.str);
                                            flags |= 0x100;

                                        } else if( itemPt.name.str.equals("itemSeq")) {
                                            itemSeq = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x200;
                                        }
                                    }
                                    // Item rows need isCorrect, score and itemSeq among their ten
                                    // bits.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80 | 0x100 | 0x200;
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    if ( DbInterface.addDbQuestionAnswerItem( dbQuestionAnswerItems,
                                            questionCardItemID, questionCardLineID, questionAnswerID, realAreaLeft, realAreaTop, realAreaWidth,
                                            realAreaHeight, isCorrect, score, itemSeq) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        else if( cardElement.name.str.equals("ANSWERCARDSELECT")) {
                            if( cardElement.childList == null ) {
                                continue;
                            }
                            //Card节点，依次处理line节点子项
                            for( int k = 0; k < cardElement.childList.size() && errorState == 0; k++) {
                                lineElement = cardElement.childList.get(k);
                                if( lineElement.name.str.equals("line")){
                                    if( lineElement.childList == null ) {
                                        continue;
                                    }
                                    // Select rows reset eight fields, and their full mask is 0xFF.
                                    questionCardSelectID = questionCardItemID = questionCardLineID = questionAnswerID = 0;
                                    realAreaCenterX = realAreaCenterY = 0;
                                    isSelected = selectSeq = 0;
                                    flags = 0;
                                    //line节点，依次处理数据项
                                    for( int kk = 0; kk < lineElement.childList.size() && errorState == 0; kk++ ) {
                                        MyXml.MyXmlElement itemPt = lineElement.childList.get(kk);
                                        if( itemPt.name.str.equals("questionCardSelectID")){
                                            questionCardSelectID = Long.parseLong(itemPt.value.str);
                                            flags |= 1;

                                        } else if( itemPt.name.str.equals("questionCardItemID")) {
                                            questionCardItemID =Long.parseLong(itemPt.value.str);
                                            flags |= 2;

                                        } else if( itemPt.name.str.equals("questionCardLineID")) {
                                            questionCardLineID =Long.parseLong(itemPt.value.str);
                                            flags |= 4;

                                        } else if( itemPt.name.str.equals("questionAnswerID")) {
                                            questionAnswerID =Long.parseLong(itemPt.value.str);
                                            flags |= 8;

                                        } else if( itemPt.name.str.equals("realAreaCenterX")) {
                                            realAreaCenterX =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x10;

                                        } else if( itemPt.name.str.equals("realAreaCenterY")) {
                                            realAreaCenterY =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x20;

                                        } else if( itemPt.name.str.equals("isSelected")) {
                                            isSelected =Integer.parseInt(itemPt.value.str);
                                            flags |= 0x40;

                                        } else if( itemPt.name.str.equals("selectSeq")) {
                                            selectSeq = Integer.parseInt(itemPt.value.str);
                                            flags |= 0x80;
                                        }
                                    }
                                    // Builds the eight-bit mask 0xFF for select rows.
                                    necessaryBits = 0x01 | 0x02 | 0x04 | 0x08 | 0x10 | 0x20 | 0x40 | 0x80;
                                    if( (flags & necessaryBits) != necessaryBits ) {
                                        System.out.println( "ERROR at processGetHomeworkQuestionAnswerCardTransaction invalid packet");
                                        errorState = 1;
                                        break;
                                    }

                                    if ( DbInterface.addDbQuestionAnswerSelect( dbQuestionAnswerSelects,
                                            questionCardSelectID, questionCardItemID, questionCardLineID, questionAnswerID, realAreaCenterX,
                                            realAreaCenterY, isSelected, selectSeq) == null ) {
                                        errorState = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        //对xml数据进行打印
        MyXml.printfMyXml(msg, rootElements);
        // 释放xml链表
        MyXml.freeMyXml(rootElements );

        // With no entry, the parsed rows are discarded and nothing is reported.
        if( transaction == null ) {
            return;
        }

        //解析完毕后，将答题卡数据关联到作业
        homework = (DbInterface.DbHomework) transaction.param1;
        // Success needs a clean parse with no rejected row and no failed add.
        if( errorState == 0 ) {
            // 答题卡获取状态：2 成功，3 异常
            homework.getAnswerCardState = 2;
            // The four lists go to caculateCorrectQuestionAnswerInfo before
            // relationCorrectHomeworkSubmitAnswerCard attaches the cards to this homework.
            DbInterface.caculateCorrectQuestionAnswerInfo( dbHomeworkAnswerCards, dbQuestionAnswerLines, dbQuestionAnswerItems, dbQuestionAnswerSelects);
            // Linking runs before the download check, so the check sees the new cards.
            DbInterface.relationCorrectHomeworkSubmitAnswerCard( dbHomeworkAnswerCards, homework );
            // Results 1 and 2 fetch more with getCorrectHomeworkInfo. Anything else posts
            // MY_MESSAGE_GETCORRECTHOMEWORKINFOOK.
            ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
            if( ret == 1 || ret == 2 ) {
                DbInterface.getCorrectHomeworkInfo(homework);
            } else {
                MyHandler.sendMessage(MyMessage.MY_MESSAGE_GETCORRECTHOMEWORKINFOOK);
            }
        } else {
            // On failure the state becomes 3 and getCorrectHomeworkInfo is called without the
            // download check.
            homework.getAnswerCardState = 3;
            // Asks for the homework info again after the failure.
            DbInterface.getCorrectHomeworkInfo(homework);
        }

        // 删除事务
        Transaction.delTransaction(transaction.transactionID);
    }

    /**
     * Sends a standard answer for one question item. No params are stored, so the reply gets only
     * the default removal in processNetTransaction.
     */
    public static int buildSetQuestionItemStandardAnswerTransaction( long questionItemID,
                                                                     long questionID,
                                                                     long rootQuestionID,
                                                                     int itemType,
                                                                     long userID,
                                                                     String standardAnswer) {
        int transactionID, transactionType;
        String command;
        String body;
        StringBuilder stringBuilder;


        // The number is drawn before the guest check.
        transactionID = getTransactionID();
        transactionType = 1;
        command = "SETQUESTIONITEMSTANDARDANSWER";
        // A guest gets nothing queued, and the method returns 0.
        if( !NetInterface.userAccount.equals("guest") ) {
            // Only the answer text goes through escapeXmlText. A null standardAnswer makes
            // escapeXmlText return null, and the concatenation then writes the four letters null.
            body = "<AnswerBody>"
                    + "<questionItemID>" + questionItemID + "</questionItemID>"
                    + "<questionID>" + questionID + "</questionID>"
                    + "<rootQuestionID>" + rootQuestionID + "</rootQuestionID>"
                    +"<itemType>" + itemType + "</itemType>"
                    + "<userID>" + userID + "</userID>"
                    + "<standardAnswer>" + escapeXmlText(standardAnswer) + "</standardAnswer>"
                    + "</AnswerBody>";
            stringBuilder = new StringBuilder(1024);
            stringBuilder.append("GET MainServer HTTP/1.1\r\n");
            stringBuilder.append("ClientType: " + NetInterface.clientType + "\r\n");
            stringBuilder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            stringBuilder.append("Command: " + command + "\r\n");
            stringBuilder.append("Trans: " + transactionID + "\r\n");
            stringBuilder.append("ContentType: HTML\r\n");
            stringBuilder.append("ContentLength: " + body.getBytes().length + "\r\n");
            stringBuilder.append("\r\n");
            stringBuilder.append(body);

            // All four slots are null; nothing in the reply is used.
            Transaction.addTransactionWithParam(transactionID, transactionType, command, stringBuilder.toString(), null, null, null, null);
        }
        return 0;
    }

    /**
     * Only &, < and > are escaped. Quotes pass through, which suits element text but not attribute
     * values. Example: "a<b & c" becomes "a&lt;b &amp; c".
     */
    public static String escapeXmlText(String text) {
        // A null input returns null, not an empty string.
        if (text == null) {
            return null;
        }
        // The capacity leaves room for a few escapes, and StringBuilder grows if more are needed.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            // Works one char at a time. A surrogate pair passes through unchanged, because neither
            // half matches a case below.
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c); break;
            }
        }
        // Returns a new string. The input is never changed.
        return sb.toString();
    }

	//构造 CORRECTQUESTIONITEMSTUDENTANSWER 命令
	public static int buildCorrectQuestionItemStudentAnswerTransaction(ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList) {
		// Sends the correction of each listed answer item in one CORRECTQUESTIONITEMSTUDENTANSWER
		// request. No params are stored, so the reply gets only the default removal.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "CORRECTQUESTIONITEMSTUDENTANSWER";
		// A guest gets nothing queued, but the number above has already been drawn.
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
            StringBuilder requestBodyBuff = new StringBuilder(4096);
            requestBodyBuff.append("<AnswerBody>");
            // Writes one line per item: its answer, correctness and score, together with its
            // submission's homework, user, score and state.
            for (int index = 0; index < answerItemArrayList.size(); index++) {
	            DbInterface.DbQuestionAnswerItem questionAnswerItem = answerItemArrayList.get(index);
            	// Every line repeats the submission fields, even when several items belong to the
            	// same submission.
            	requestBodyBuff.append("<line>");
            	requestBodyBuff.append("<questionCardItemID>" + questionAnswerItem.questionCardItemID + "</questionCardItemID>");
            	requestBodyBuff.append("<questionAnswerID>" + questionAnswerItem.questionAnswerID + "</questionAnswerID>");
            	requestBodyBuff.append("<isCorrect>" + questionAnswerItem.isCorrect + "</isCorrect>");
            	requestBodyBuff.append("<score>" + questionAnswerItem.score + "</score>");
            	// The answer goes out with the literal prefix ANSWER=; an answer of B is sent as
            	// <answer>ANSWER=B</answer>.
            	requestBodyBuff.append("<answer>ANSWER=" + questionAnswerItem.studentAnswer + "</answer>");
            	requestBodyBuff.append("<isNewCorrect>" + questionAnswerItem.isNewCorrect + "</isNewCorrect>");
            	requestBodyBuff.append("<isNewScore>" + questionAnswerItem.isNewScore + "</isNewScore>");
            	// Each item must have homeworkSubmit set, because four of its fields are read
            	// here.
            	requestBodyBuff.append("<homeworkID>" + questionAnswerItem.homeworkSubmit.homeworkID + "</homeworkID>");
            	requestBodyBuff.append("<userID>" + questionAnswerItem.homeworkSubmit.userID + "</userID>");
            	requestBodyBuff.append("<submitScore>" + questionAnswerItem.homeworkSubmit.score + "</submitScore>");
            	requestBodyBuff.append("<state>" + questionAnswerItem.homeworkSubmit.state + "</state>");
            	requestBodyBuff.append("</line>");
            	
            	// isNewCorrect and isNewScore are reset as soon as they are written into the body,
            	// before the request is sent. The next call therefore reports only changes made
            	// after this one.
            	questionAnswerItem.isNewCorrect = 0;
            	questionAnswerItem.isNewScore = 0;
            }
            // An empty list sends an AnswerBody element with no lines.
            requestBodyBuff.append("</AnswerBody>");

            //接口命令数据
            StringBuilder requestBuff = new StringBuilder(1024);
            requestBuff.append("GET MainServer HTTP/1.1\r\n");
            requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
            requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
            requestBuff.append("Command: " + command + "\r\n");
            requestBuff.append("Trans: " + transactionID + "\r\n");
            requestBuff.append("ContentType: HTML" + "\r\n");
            // ContentLength is the byte count of the finished body.
            requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
            requestBuff.append("\r\n");
            requestBuff.append(requestBodyBuff.toString());

            //-----------------向命令队列中添加新的任务命令-----------------------
            addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 ADDQUESTIONANSWERTASK 命令
	public static int buildAddQuestionAnswerTaskTransaction(ArrayList<DbInterface.DbQuestionAnswer> questionAnswerList) {
		// Sends one ADDQUESTIONANSWERTASK request listing the given answers. No params are stored,
		// so the reply gets only the default removal.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "ADDQUESTIONANSWERTASK";
		// A guest gets nothing queued, but the number above has already been drawn.
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
	        StringBuilder requestBodyBuff = new StringBuilder(4096);
	        requestBodyBuff.append("<TaskBody>");
            // Writes one line per answer, in list order.
            for (int index = 0; index < questionAnswerList.size(); index++) {
	            DbInterface.DbQuestionAnswer questionAnswer = questionAnswerList.get(index);
	            requestBodyBuff.append("<line>");
	            requestBodyBuff.append("<questionAnswerID>" + questionAnswer.questionAnswerID + "</questionAnswerID>");
	            requestBodyBuff.append("<questionCardID>" + questionAnswer.questionCardID + "</questionCardID>");
	            requestBodyBuff.append("<pageNO>" + questionAnswer.pageNO + "</pageNO>");
	            requestBodyBuff.append("<answerUserID>" + questionAnswer.answerUserID + "</answerUserID>");
	            // The teacherID tag carries the answer record's userID field.
	            requestBodyBuff.append("<teacherID>" + questionAnswer.userID + "</teacherID>");
	            requestBodyBuff.append("<answerType>" + questionAnswer.answerType + "</answerType>");
	            requestBodyBuff.append("</line>");
            }
	        // An empty list sends a TaskBody element with no lines.
	        requestBodyBuff.append("</TaskBody>");
	
	        //接口命令数据
	        StringBuilder requestBuff = new StringBuilder(1024);
	        requestBuff.append("GET MainServer HTTP/1.1\r\n");
	        requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
	        requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
	        requestBuff.append("Command: " + command + "\r\n");
	        requestBuff.append("Trans: " + transactionID + "\r\n");
	        requestBuff.append("ContentType: HTML" + "\r\n");
	        requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
	        requestBuff.append("\r\n");
	        requestBuff.append(requestBodyBuff.toString());
	
	        //-----------------向命令队列中添加新的任务命令-----------------------
	        addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
        }
		return 0;
	}
	
	//构造 SETHOMEWORKITEMCLASSTOTAL 命令
	public static int buildSetHomeworkItemClassTotalTransaction(DbInterface.DbHomework homework) {
		// Sends every statistics row of the homework in one SETHOMEWORKITEMCLASSTOTAL body, one
		// line per row.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKITEMCLASSTOTAL";
		// A guest gets nothing queued, but the number above has already been drawn.
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkItemClassTotalBody>");
			// Rows are written in the order of itemClassTotalList.
			for (int index = 0; index < homework.itemClassTotalList.size(); index++) {
				DbInterface.DbHomeworkItemClassTotal itemClassTotal = homework.itemClassTotalList.get(index);
				requestBodyBuff.append("<line>");
				requestBodyBuff.append("<homeworkID>" + itemClassTotal.homeworkID + "</homeworkID>");
				requestBodyBuff.append("<classID>" + itemClassTotal.classID+ "</classID>");
				requestBodyBuff.append("<questionItemID>" + itemClassTotal.questionItemID + "</questionItemID>");
				requestBodyBuff.append("<questionID>" + itemClassTotal.questionID + "</questionID>");
				requestBodyBuff.append("<itemSeq>" + itemClassTotal.itemSeq + "</itemSeq>");
				requestBodyBuff.append("<fullScore>" + itemClassTotal.fullScore + "</fullScore>");
				requestBodyBuff.append("<maxScore>" + itemClassTotal.maxScore + "</maxScore>");
				requestBodyBuff.append("<minScore>" + itemClassTotal.minScore + "</minScore>");
				requestBodyBuff.append("<averageScore>" + itemClassTotal.averageScore + "</averageScore>");
				requestBodyBuff.append("<correctUsers>" + itemClassTotal.correctUsers + "</correctUsers>");
				requestBodyBuff.append("<errorUsers>" + itemClassTotal.errorUsers + "</errorUsers>");
				requestBodyBuff.append("<halfUsers>" + itemClassTotal.halfUsers + "</halfUsers>");
				requestBodyBuff.append("<scoreRate>" + itemClassTotal.scoreRate + "</scoreRate>");
				requestBodyBuff.append("<lossRate>" + itemClassTotal.lossRate + "</lossRate>");
				requestBodyBuff.append("<fullScoreStudents>" + itemClassTotal.fullScoreStudents + "</fullScoreStudents>");
				requestBodyBuff.append("<zeroScoreStudents>" + itemClassTotal.zeroScoreStudents + "</zeroScoreStudents>");
				requestBodyBuff.append("<fullScoreRate>" + itemClassTotal.fullScoreRate + "</fullScoreRate>");
				requestBodyBuff.append("<zeroScoreRate>" + itemClassTotal.zeroScoreRate + "</zeroScoreRate>");
				// The grade counts aStudents through gStudents are sent here but are not among the
				// fields the GETHOMEWORKITEMCLASSTOTAL reply handler reads.
				requestBodyBuff.append("<aStudents>" + itemClassTotal.aStudents + "</aStudents>");
				requestBodyBuff.append("<bStudents>" + itemClassTotal.bStudents + "</bStudents>");
				requestBodyBuff.append("<cStudents>" + itemClassTotal.cStudents + "</cStudents>");
				requestBodyBuff.append("<dStudents>" + itemClassTotal.dStudents + "</dStudents>");
				requestBodyBuff.append("<eStudents>" + itemClassTotal.eStudents + "</eStudents>");
				requestBodyBuff.append("<fStudents>" + itemClassTotal.fStudents + "</fStudents>");
				requestBodyBuff.append("<gStudents>" + itemClassTotal.gStudents + "</gStudents>");
				requestBodyBuff.append("</line>");
			}
			requestBodyBuff.append("</SetHomeworkItemClassTotalBody>");
						
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			// ContentLength is the byte count of the finished body.
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 SETHOMEWORKITEMCLASSTOTAL 命令
	public static int buildSetSingleHomeworkItemClassTotalTransaction(DbInterface.DbHomeworkItemClassTotal itemClassTotal) {
		// Builds the same body as buildSetHomeworkItemClassTotalTransaction, under the same
		// command, but with a single row.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKITEMCLASSTOTAL";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkItemClassTotalBody>");
			// The single row is written exactly as one line of the multi-row builder.
			requestBodyBuff.append("<line>");
			requestBodyBuff.append("<homeworkID>" + itemClassTotal.homeworkID + "</homeworkID>");
			requestBodyBuff.append("<classID>" + itemClassTotal.classID+ "</classID>");
			requestBodyBuff.append("<questionItemID>" + itemClassTotal.questionItemID + "</questionItemID>");
			requestBodyBuff.append("<questionID>" + itemClassTotal.questionID + "</questionID>");
			requestBodyBuff.append("<itemSeq>" + itemClassTotal.itemSeq + "</itemSeq>");
			requestBodyBuff.append("<fullScore>" + itemClassTotal.fullScore + "</fullScore>");
			requestBodyBuff.append("<maxScore>" + itemClassTotal.maxScore + "</maxScore>");
			requestBodyBuff.append("<minScore>" + itemClassTotal.minScore + "</minScore>");
			requestBodyBuff.append("<averageScore>" + itemClassTotal.averageScore + "</averageScore>");
			requestBodyBuff.append("<correctUsers>" + itemClassTotal.correctUsers + "</correctUsers>");
			requestBodyBuff.append("<errorUsers>" + itemClassTotal.errorUsers + "</errorUsers>");
			requestBodyBuff.append("<halfUsers>" + itemClassTotal.halfUsers + "</halfUsers>");
			requestBodyBuff.append("<scoreRate>" + itemClassTotal.scoreRate + "</scoreRate>");
			requestBodyBuff.append("<lossRate>" + itemClassTotal.lossRate + "</lossRate>");
			requestBodyBuff.append("<fullScoreStudents>" + itemClassTotal.fullScoreStudents + "</fullScoreStudents>");
			requestBodyBuff.append("<zeroScoreStudents>" + itemClassTotal.zeroScoreStudents + "</zeroScoreStudents>");
			requestBodyBuff.append("<fullScoreRate>" + itemClassTotal.fullScoreRate + "</fullScoreRate>");
			requestBodyBuff.append("<zeroScoreRate>" + itemClassTotal.zeroScoreRate + "</zeroScoreRate>");
			requestBodyBuff.append("<aStudents>" + itemClassTotal.aStudents + "</aStudents>");
			requestBodyBuff.append("<bStudents>" + itemClassTotal.bStudents + "</bStudents>");
			requestBodyBuff.append("<cStudents>" + itemClassTotal.cStudents + "</cStudents>");
			requestBodyBuff.append("<dStudents>" + itemClassTotal.dStudents + "</dStudents>");
			requestBodyBuff.append("<eStudents>" + itemClassTotal.eStudents + "</eStudents>");
			requestBodyBuff.append("<fStudents>" + itemClassTotal.fStudents + "</fStudents>");
			requestBodyBuff.append("<gStudents>" + itemClassTotal.gStudents + "</gStudents>");
			requestBodyBuff.append("</line>");
			requestBodyBuff.append("</SetHomeworkItemClassTotalBody>");
						
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 SETHOMEWORKCORRECTSTATE 命令
	public static int buildSetHomeworkCorrectStateTransaction(DbInterface.DbHomework homework) {
		// Sends the homework's current correctState under SETHOMEWORKCORRECTSTATE; the reply gets
		// only the default removal.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKCORRECTSTATE";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkCorrectStateBody>");
			// Only the homework ID and its correctState are sent.
			requestBodyBuff.append("<homeworkID>" + homework.homeworkID + "</homeworkID>");
			// The value is read from the homework at call time, so the caller must set
			// correctState before calling.
			requestBodyBuff.append("<correctState>" + homework.correctState+ "</correctState>");
			requestBodyBuff.append("</SetHomeworkCorrectStateBody>");
			
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}
	
	//构造 SETHOMEWORKSUBMITCORRECTSTATE 命令
	public static int buildSetHomeworkSubmitCorrectStateTransaction(ArrayList<DbInterface.DbHomeworkSubmit> submitList) {
		// Sends the score and state of each listed submission in one SETHOMEWORKSUBMITCORRECTSTATE
		// request.
		int transactionID = Transaction.getTransactionID();
		int transactionType = 1;
		String command = "SETHOMEWORKSUBMITCORRECTSTATE";
		if (!NetInterface.userAccount.equals("guest")) {
			//请求体数据
			StringBuilder requestBodyBuff = new StringBuilder(4096);
			requestBodyBuff.append("<SetHomeworkSubmitCorrectStateBody>");
			// Writes one line per submission, in list order.
			for (int index = 0; index < submitList.size(); index++) {
				DbInterface.DbHomeworkSubmit homeworkSubmit = submitList.get(index);
				requestBodyBuff.append("<line>");
				requestBodyBuff.append("<homeworkID>" + homeworkSubmit.homeworkID + "</homeworkID>");
				requestBodyBuff.append("<userID>" + homeworkSubmit.userID + "</userID>");
				// Each line carries the submission's current score and state.
				requestBodyBuff.append("<score>" + homeworkSubmit.score + "</score>");
				requestBodyBuff.append("<state>" + homeworkSubmit.state + "</state>");
				requestBodyBuff.append("</line>");
				
			}
			// An empty list sends the wrapper element with no lines.
			requestBodyBuff.append("</SetHomeworkSubmitCorrectStateBody>");
			
			//接口命令数据
			StringBuilder requestBuff = new StringBuilder(8192);
			requestBuff.append("GET MainServer HTTP/1.1\r\n");
			requestBuff.append("ClientType: " + NetInterface.clientType + "\r\n");
			requestBuff.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			requestBuff.append("Command: " + command + "\r\n");
			requestBuff.append("Trans: " + transactionID + "\r\n");
			requestBuff.append("ContentType: HTML" + "\r\n");
			requestBuff.append("ContentLength: " + requestBodyBuff.toString().getBytes().length + "\r\n");
			requestBuff.append("\r\n");
			requestBuff.append(requestBodyBuff.toString());
			
			//-----------------向命令队列中添加新的任务命令-----------------------
			addTransactionWithParam(transactionID, transactionType, command, requestBuff.toString(), null, null, null, null);
		}
		return 0;
	}

}
