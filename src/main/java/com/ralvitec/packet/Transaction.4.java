package com.ralvitec.packet;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.MyHandler;

import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Transaction {

	/**
	 * This list and homeworkCourseList below are shared across threads. Access them only while
	 * holding the matching lock declared beside each one.
	 */
	public static ArrayList<DbInterface.DbHomework> homeworkList = new ArrayList<DbInterface.DbHomework>();
	public static ReadWriteLock homeworkLock = new ReentrantReadWriteLock();
	public static ArrayList<DbInterface.DbCourse> homeworkCourseList = new ArrayList<DbInterface.DbCourse>();
	public static ReadWriteLock homeworkCourseLock = new ReentrantReadWriteLock();

	public int transactionID = 0;

	public static void processGetHomeworkCourseListTransaction(NetPacket packet)
	{
		ArrayList<MyXml.MyXmlElement> rootList = new ArrayList<MyXml.MyXmlElement>();
		int ret = 0;
		boolean error = false;
		// Only the body slice of the packet is copied, starting at body.offset, so the parser
		// never sees the header bytes.
		byte[] msg = new byte[packet.body.len];
		CommFuncs.memcpy(packet.msg, msg, packet.body.offset, packet.body.len);
		ret = MyXml.parseMyXml(msg, rootList);
		if(ret == 0)
		{
			MyXml.MyXmlElement	root;
			// Each pass stops at the first error, so elements after a rejected line are skipped.
			// Courses already added from earlier lines stay in homeworkCourseList.
			for(int i=0;i<rootList.size() && error==false;i++)
			{
				root = rootList.get(i);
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
							// This bitmask records which fields were seen: courseID sets bit 0 (1)
							// and seq sets bit 4 (16). A complete line gives 31. Tags with other
							// names are ignored, and a repeated tag keeps its last value.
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
							// The course is stored only when all five bits are set. For example, a
							// line with every field except seq gives 15 and is rejected.
							if((validFlags & (1<<0)) != 0 && (validFlags & (1<<1)) != 0 && (validFlags & (1<<2)) != 0 && (validFlags & (1<<3)) != 0 && (validFlags & (1<<4)) != 0)
							{
								DbInterface.DbCourse course;
								// The write lock covers only the insert into the shared course
								// list, because other threads read that list under
								// homeworkCourseLock.
								homeworkCourseLock.writeLock().lock();
								course = DbInterface.addDbCourse(homeworkCourseList, courseID, courseName, courseType, state, seq);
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
		// The tree is printed and freed whether or not parsing succeeded, because rootList may
		// hold partial results.
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);

		ArrayList<Long> homeworkIDList = new ArrayList<Long>();
		ArrayList<Long> questionCardIDList = new ArrayList<Long>();
		// The pending request is matched by the transaction ID carried in the packet header. After
		// the course list has been processed, that request is removed.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if(trans != null)
		{
			Transaction.delTransaction(trans.transactionID);
		}
	}
	/**
	 * This queues the request and always returns 0. A guest account gets no transaction, but a
	 * transaction ID is still used up.
	 */
	public static int buildGetStudentHomeworkListTransaction(long userID, long courseID, int begRecord, int endRecord)
	{
		int ret = 0;
		int transactionID = 0;
		int transactionType = 1;
		String command = "GETSTUDENTHOMEWORKLIST";

		transactionID = getTransactionID();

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
			// ContentLength counts the body's bytes in the default charset, not its characters.
			// The body here holds only numbers, so the two counts are equal.
			builder.append("ContentLength: " + body.getBytes().length + "\r\n");
			builder.append("\r\n");
			builder.append(body);
			addTransaction(transactionID, transactionType, command, builder.toString());
		}
		return ret;
	}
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
				if(root.name.str.equals("STUDENTHOMEWORKBODY") && root.childList != null)
				{
					MyXml.MyXmlElement rootChild;
					for(int j=0;j<root.childList.size() && error==false;j++)
					{
						rootChild = root.childList.get(j);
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
										// All fifteen bits (0 to 14, mask 32767) must be present
										// before the homework is added. The same rule applies to
										// every line in STUDENTHOMEWORK.
										if((validFlags & (1<<0)) != 0 && (validFlags & (1<<1)) != 0 && (validFlags & (1<<2)) != 0 && (validFlags & (1<<3)) != 0 && (validFlags & (1<<4)) != 0 && (validFlags & (1<<5)) != 0 && (validFlags & (1<<6)) != 0 && (validFlags & (1<<7)) != 0 && (validFlags & (1<<8)) != 0 && (validFlags & (1<<9)) != 0 && (validFlags & (1<<10)) != 0 && (validFlags & (1<<11)) != 0 && (validFlags & (1<<12)) != 0 && (validFlags & (1<<13)) != 0 && (validFlags & (1<<14)) != 0)
										{
											DbInterface.DbHomework homework = null;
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
									// A submit record needs all seven bits (mask 127). If any bit
									// is missing, the record is rejected and the remaining lines
									// are skipped.
									if((validFlags & (1<<0)) != 0 && (validFlags & (1<<1)) != 0 && (validFlags & (1<<2)) != 0 && (validFlags & (1<<3)) != 0 && (validFlags & (1<<4)) != 0 && (validFlags & (1<<5)) != 0 && (validFlags & (1<<6)) != 0)
									{
										DbInterface.DbHomeworkSubmit homeworkSubmit;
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
		MyXml.printfMyXml(msg, rootList);
		MyXml.freeMyXml(rootList);
		ArrayList<Long> questionCardIDList = new ArrayList<Long>();
		ArrayList<Long> homeworkIDList = new ArrayList<Long>();
		DbInterface.DbHomework homework = null;
		DbInterface.DbHomeworkSubmit	homeworkSubmit = null;

		// The write lock is held across the scans, the request builds and the state updates. This
		// stops another thread from changing a state between collecting an ID and marking it as
		// requested.
		homeworkLock.writeLock().lock();

		for(int i=0;i<homeworkList.size();i++)
		{
			homework = homeworkList.get(i);
			for(int j=0;j<homework.homeworkSubmitList.size();j++)
			{
				homeworkSubmit = homework.homeworkSubmitList.get(j);
				// States 0 and 3 both mean the answer card still has to be fetched. One matching
				// submit is enough, and the break adds each homework ID only once.
				if(homeworkSubmit.getAnswerCardState == 0 || homeworkSubmit.getAnswerCardState == 3)
				{
					homeworkIDList.add(Long.valueOf(homework.homeworkID));
					break;
				}
			}
		}

		for(int i=0;i<homeworkList.size();i++)
		{
			homework = homeworkList.get(i);
			// One question card request is built per homework. The same list object is cleared and
			// refilled for each call.
			if(homework.getQuestionCardState == 0 || homework.getQuestionCardState == 3)
			{
				questionCardIDList.clear();
				questionCardIDList.add(Long.valueOf(homework.questionCardID));
				buildGetHomeworkQuestionCardInfoTransaction(homework, questionCardIDList);
				// The state is set to 1 after the request is queued, so the next list response
				// does not request this card again.
				homework.getQuestionCardState = 1;
			}
		}



		// All pending answer cards are fetched in a single request that covers every collected
		// homework ID.
		if(homeworkIDList.size() > 0)
		{
			ret = buildGetStudentHomeworkQuestionAnswerCardTransaction(homeworkIDList, NetInterface.userID, 0);
			// The build method above always returns 0, so this branch runs whenever the list is
			// non-empty.
			if(ret == 0)
			{
				// This pass repeats the 0-or-3 test from the first scan. Because the lock is still
				// held, exactly the submits whose homework IDs were sent are marked 1.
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

		// Unlike the course list handler, this one passes the matched transaction to the handler
		// instead of deleting it.
		Transaction trans = Transaction.getTransaction(((NetPacket.PacketTrans)packet.transHdr.additional).transID);
		if(trans != null)
		{
			MyHandler.sendMessageTrans(102, trans);
		}
	}
	/**
	 * The list is stored with the transaction as well as written into the body, so the caller must
	 * not change it afterwards.
	 */
	public static int buildGetStudentHomeworkQuestionAnswerCardTransaction(ArrayList<Long> homeworkIDList, long userID, int pageNO)
	{
		int ret = 0;
		int transactionID = 0;
		int transactionType = 1;
		String command = "GETSTUDENTHOMEWORKQUESTIONANSWERCARD";

		transactionID = getTransactionID();

		if(NetInterface.userAccount.equals("guest") == false)
		{
			StringBuilder sbBody = new StringBuilder(1024);
			sbBody.append("<StudentHomeworkQuestionAnswerCard>");
			// The count is sent before the IDs. For IDs 7 and 9 the body holds
			// <homeworkIDLen>2</homeworkIDLen><homeworkID>7</homeworkID><homeworkID>9</homeworkID>.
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
			addTransactionWithParam(transactionID, transactionType, command, builder.toString(), homeworkIDList, null, null, null);
		}
		return ret;
	}

}
