package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;
import com.ralvitec.packet.DbInterface.DbHomenews;
import com.ralvitec.packet.DbInterface.DbHomework;
import com.ralvitec.packet.DbInterface.DbNotice;
import com.ralvitec.packet.MyXml.MyXmlElement;
import com.ralvitec.packet.MyXml.MyXmlElementAttr;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide caches filled from server replies. Each list is paired with a hash keyed by record
 * ID, and the two must be changed together. noticeLock guards the notice pair. homenewsLock guards
 * both the homenews and the homenotice pairs.
 */
public class Transaction {
	public static ReadWriteLock noticeLock = new ReentrantReadWriteLock();
	public static Hashtable<Long, DbNotice> hashNotice = new Hashtable<Long, DbNotice>();
	public static ArrayList<DbNotice> noticeList = new ArrayList<DbNotice>();

	public static ReadWriteLock homenewsLock = new ReentrantReadWriteLock();
	public static ArrayList<DbHomenews> homenewsList = new ArrayList<DbHomenews>();
	public static Hashtable<Long, DbHomenews> hashHomenews = new Hashtable<Long, DbHomenews>();
	public static ArrayList<DbHomenews> homenoticeList = new ArrayList<DbHomenews>();
	public static Hashtable<Long, DbHomenews> hashHomenotice = new Hashtable<Long, DbHomenews>();

	// 获取消息信息
	public static void processGetMyNoticeRecordTransaction(NetPacket packet) {
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		DbNotice notice = null;
		// The body is copied out so the parser sees only the body bytes at offset 0, not the
		// packet header.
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
						MyHandler.sendMessage(1);
						return;
					}
					// Only the result set with id "1" is merged. Other ids and empty result sets
					// are skipped without any message.
					if (attr.value.str.equals("1") && root.childList != null) {
						// The write lock is held for the whole result set, so readers such as
						// getNoticeUnreads never see the list and hash out of step.
						noticeLock.writeLock().lock();
						for (int j = 0; j < root.childList.size(); j++) {
							MyXmlElement element = root.childList.get(j);
							if (element.name.str.equals("line") && element.childList != null) {
								notice = di.new DbNotice();
								// seq counts only "column" children, so other child elements do
								// not shift field positions. Columns after the fourteenth are
								// ignored.
								int seq = 0;
								for (int k = 0; k < element.childList.size(); k++) {
									MyXmlElement child = element.childList.get(k);
									if (child.name.str.equals("column")) {
										if (seq == 0) { // noticeID
											// Numeric columns go through double, so text like
											// "42.0" becomes 42. IDs above 2^53 cannot be held
											// exactly.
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
								// The first record with a given noticeID is kept. Later rows with
								// the same ID, even in the same reply, are dropped rather than
								// merged.
								if (hashNotice.get(notice.noticeID) == null) {
									DbInterface.addDbNotice(noticeList, notice);
									hashNotice.put(notice.noticeID, notice);
								}
							}
						}
						noticeLock.writeLock().unlock();
					}
				}
			}
		}
		// The body's transaction ID ties this reply to the pending request. Without a match,
		// nothing is saved or signalled.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null) {
			// notice is non-null once at least one line was parsed. Only then is the notice store
			// written back.
			if (notice != null) {
				DbInterface.saveMyDbNotice();
			}
			// In the record handler, the reply is signalled even when no line was parsed. The
			// handler below signals only after a parse.
			MyHandler.sendMessageTrans(102, trans);
		}
		// The tree is printed before it is freed, because the print needs the parsed elements.
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}

	// GETMYNOTICE, 获取消息信息
	// 请求信息
	public static int buildGetMyNoticeTransaction() {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETMYNOTICE";
		// Guests queue nothing. A transaction ID is still taken, and 0 is returned either way.
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: " + "HTML" + "\r\n");
			// The request has no body, so the length is 0 and the request ends with the blank
			// line.
			builder.append("ContentLength: " + 0 + "\r\n");
			builder.append("\r\n");
			addTransaction(transactionID, transactionType, command, builder.toString());
		}
		return 0;
	}

	// 消息回应
	public static void processGetMyNoticeTransaction(NetPacket packet) {
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		DbNotice notice = null;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); i++) {
				MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("MyNotice")) {
					if (root.childList != null) {
						noticeLock.writeLock().lock();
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
								if (hashNotice.get(notice.noticeID) == null) {
									DbInterface.addDbNotice(noticeList, notice);
									hashNotice.put(notice.noticeID, notice);
								}
							}
						}
						noticeLock.writeLock().unlock();
					}
				}
			}
		}
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		// This handler signals only if at least one line was parsed. An empty MyNotice reply
		// leaves its caller unsignalled.
		if (trans != null && notice != null) {
			DbInterface.saveMyDbNotice();
			MyHandler.sendMessageTrans(102, trans);
		}
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
	}

	// 未读消息数量
	public static int getNoticeUnreads() {
		int count = 0;
		noticeLock.readLock().lock();
		for (int i = 0; i < noticeList.size(); i++) {
			// States below 2 count as unread. For example, states 0, 1, 2 and 3 give a count of 2.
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
		addTransaction(transactionID, transactionType, command, builder.toString());
		return 0;
	}

	// 消息回应
	public static void processGetHomenewsTransaction(NetPacket packet) {
		ArrayList<MyXmlElement> rootList = new ArrayList<MyXmlElement>();
		DbInterface di = new DbInterface();
		DbHomenews homenews = null;
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		int ret = MyXml.parseMyXml(msg, rootList);
		if (ret == 0) {
			for (int i = 0; i < rootList.size(); i++) {
				MyXmlElement root = rootList.get(i);
				if (root.name.str.equals("Homenews")) {
					if (root.childList != null) {
						homenewsLock.writeLock().lock();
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
								// Every record in this reply is marked existState 1, whether it is
								// new or already cached.
								homenews.existState = 1;
								DbHomenews tmpnews = hashHomenews.get(homenews.newsID);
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
						homenewsLock.writeLock().unlock();
					}
				}
			}
		}
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null && homenews != null) {
			// The cleanup runs only after the whole reply is merged, so every record it received
			// already carries existState 1. An empty reply skips it.
			DbInterface.clearNotExistDbhomenews();
			DbInterface.saveDbhomenews();
			MyHandler.sendMessageTrans(102, trans);
		}
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
		// The download check runs whether or not the reply matched a transaction or contained any
		// line.
		DbInterface.checkDownloaddHomenews();
	}

	// GETHOMENOTICE
	// 请求信息
	public static int buildGetHomenoticeTransaction() {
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
				if (root.name.str.equals("Homenotice")) {
					if (root.childList != null) {
						// Homenotice shares homenewsLock with homenews, even though it uses its
						// own list and hash.
						homenewsLock.writeLock().lock();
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
								homenews.existState = 1;
								// Homenotice records are keyed separately from homenews. The same
								// newsID may appear in both caches.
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
						homenewsLock.writeLock().unlock();
					}
				}
			}
		}
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans) packet.transHdr.additional).transID);
		if (trans != null && homenews != null) {
			DbInterface.clearNotExistDbhomenotice();
			DbInterface.saveDbhomenotice();
			MyHandler.sendMessageTrans(102, trans);
		}
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
		// The download check runs regardless of the transaction match, as for homenews.
		DbInterface.checkDownloaddHomenotice();
	}

	// SETMYNOTICESTATE, 设置消息阅读状态
	// 请求信息
	public static int buildSetMyNoticeStateTransaction(long noticeID, int state) {
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "SETMYNOTICESTATE";
		// Attribute values are unquoted digits. For noticeID 42 and state 2, the body is 35
		// characters long.
		String body = "<NoticeID id=" + noticeID + " state=" + state + "></NoticeID>";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder builder = new StringBuilder(1024);
			builder.append("GET MainServer HTTP/1.1\r\n");
			builder.append("ClientType: " + NetInterface.clientType + "\r\n");
			builder.append("ClientVersion: " + NetInterface.clientVersion + "\r\n");
			builder.append("Command: " + command + "\r\n");
			builder.append("Trans: " + transactionID + "\r\n");
			builder.append("ContentType: " + "HTML" + "\r\n");
			// body.length() counts chars. The body holds only ASCII digits and markup, so this
			// equals the byte length.
			builder.append("ContentLength: " + body.length() + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			addTransaction(transactionID, transactionType, command, builder.toString());
			// The local notice store is saved right after the request is queued. This happens only
			// for non-guests.
			DbInterface.saveMyDbNotice();
		}
		return 0;
	}

	/**
	 * Same request as buildSetMyNoticeStateTransaction, but the store is not saved. The caller
	 * saves once after a batch of state changes.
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
		int transactionID = getTransactionID();
		int transactionType = 1;
		String command = "GETHOMEWORKQUESTIONCARDINFO";
		if (!NetInterface.userAccount.equals("guest")) {
			StringBuilder sb = null;
			String body = null;
			sb = new StringBuilder(1024);
			sb.append("<HomeworkQuestionCard>");
			// The declared count always equals the number of questionCardID elements that follow.
			// An empty list sends 0 and no IDs.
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
			// The length is counted in bytes of the platform default charset.
			builder.append("ContentLength: " + body.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			// The ID list and homework are kept with the transaction so the reply handler can
			// match them up again.
			addTransactionWithParam(transactionID, transactionType, command, builder.toString(), questionCardIDList, 1, homework, null);
		}
		return 0;
	}

}
