/*
 * Moves files between local storage and a file server over a plain socket, one queued transfer at
 * a time, and then updates the database records tied to each transfer. addFileTrans appends a
 * record to a shared list. processAllFileTrans takes records from the front, runs processFileTrans
 * on each, sets state to 2 or 3 from the result and hands the record to processFileTransTask.
 * processFileTrans sends a text request header and waits for a reply whose code must be "200". It
 * then streams the file body in the direction given by transType. offset and transedSize grow with
 * each chunk, so a retry resumes where the previous attempt stopped.
 */
package com.ralvitec.packet;

import com.ralvitec.common.MainService;
import com.ralvitec.common.MyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StFileTrans {
	/**
	 * Chooses which record update processFileTransTask performs; values 1 to 5 are handled, and
	 * any other value updates nothing.
	 */
	public int processType;
	/**
	 * 0 receives the file from the server into localFileName; any other value sends it, and only 1
	 * takes the send branch after the reply.
	 */
	public int transType;
	public int state;
	/**
	 * Byte position the transfer resumes from; it goes into the request header and, when sending,
	 * is skipped in the local file.
	 */
	public long offset;
	public String localFileName;
	public String serverFileName;
	/**
	 * When sending, this is overwritten with the local file's length on each attempt; when
	 * receiving, it is the target that transedSize must reach.
	 */
	public long fileSize;
	public long transedSize;
	public String reason;
	/**
	 * The meaning of each param depends on processType, as shown by the casts in
	 * processFileTransTask.
	 */
	Object param1;
	Object param2;
	Object param3;
	Object param4;
	Object param5;
	Object param6;
	
	/**
	 * Pending transfers in FIFO order; both adding and removing take the write lock.
	 */
	public static ArrayList<StFileTrans> fileTransList = new ArrayList<StFileTrans>();
	public static ReadWriteLock fileTransLock = new ReentrantReadWriteLock();
	
	/**
	 * Returns 0 once the whole body is sent or received, and -1 after five failed attempts or when
	 * the service stops running.
	 */
	public static int processFileTrans(StFileTrans st) 
	{
		int retPacket;
		Socket sock = null;
		OutputStream outstr = null;
		InputStream instr = null;
		FileInputStream input = null;
		FileOutputStream output = null;
		// parseBuf holds reply bytes up to 16384; buf carries outgoing file chunks of 4096 bytes.
		int recvLen = 16384;
		byte buf[] = new byte[4096];
		byte parseBuf[] = new byte[recvLen];
		
		int retryCount = 0;
		
		// Every attempt that does not return adds one to retryCount, whether it ended by a break
		// or by an exception.
		while (retryCount < 5 && MainService.serviceRunning == 1) {
			int transState = 0;
			
			try {
				if (st.transType == 0) {//接收文件
					if (output == null) {
						File file = new File(st.localFileName);
						// The first attempt truncates the local file; later attempts append to it.
						output = new FileOutputStream(file, false);
					}
					else {
						// retry: keep what was already received
						output.close();
						File file = new File(st.localFileName);
						output = new FileOutputStream(file, true);
					}
				}
				else {//发送文件
					if (input == null) {
						File file = new File(st.localFileName);
						input = new FileInputStream(st.localFileName);
						st.fileSize = file.length();
						// The skip starts sending at the resume point, so a retry after 8192 sent
						// bytes reads from byte 8192.
						input.skip(st.offset);
					}
					else {
						input.close();
						File file = new File(st.localFileName);
						input = new FileInputStream(st.localFileName);
						st.fileSize = file.length();
						input.skip(st.offset);
					}
				}
				
				FileTransTask.getFileServerIPWithDomain();
				
				sock = new Socket();
				// The 2-second read timeout wakes read regularly; timeouts before the 30-second
				// inactivity deadline just loop again.
				sock.setSoTimeout(2 * 1000);
				
				sock.connect(new InetSocketAddress(FileTransTask.fileServerIP, 
											 FileTransTask.fileServerPort), 30 * 1000);
				
				outstr = sock.getOutputStream();
				instr = sock.getInputStream();
				
				String contentStr = "GET FileServer HTTP/1.1\r\n" +
									"Command: FILETRANS\r\n" + 
									"FILE: transType=\"" + st.transType + "\", filename=\"" + st.serverFileName + "\", offset=\"" + st.offset + "\", size=\"" + st.fileSize + "\"\r\n" +
									"ContentType: HTML\r\n" + 
									"ContentLength: 0\r\n" +
									"\r\n";
				
				byte contentBuf[] = contentStr.getBytes();
				outstr.write(contentBuf, 0, contentBuf.length);
				outstr.flush();
				
				// The deadline is pushed 30 seconds ahead whenever bytes are read or written.
				long timeoutTime = System.currentTimeMillis() + 30 * 1000;
				int parseBufOffset = 0;
				
				if (st.transType == 1) {
					while(MainService.serviceRunning == 1)
					{
						try {
							// Reached only after a 200 reply: the file is copied in 4096-byte
							// chunks to end of file, and then everything is closed.
							if (transState == 1) {
								int len = input.read(buf);
								while (len > 0) {
									outstr.write(buf, 0, len);
									outstr.flush();
									timeoutTime = System.currentTimeMillis() + 30 * 1000;
									
									st.transedSize += len;
									st.offset += len;
									
									len = input.read(buf);
								}
								
								instr.close();
								instr = null;
								
								outstr.close();
								outstr = null;
								
								sock.close();
								sock = null;
								
								input.close();
								
								return 0;
							}
							
							// The read appends after bytes already buffered, so a reply header
							// split across several reads is parsed as a whole.
							int len = instr.read(parseBuf, parseBufOffset, recvLen - parseBufOffset);
							
							// A zero return happens when parseBuf is full and the read asks for no
							// bytes; this ends the attempt just like end of stream does.
							if(len == 0) {
								instr.close();
								instr = null;
								outstr.close();
								outstr = null;
								sock.close();
								sock = null;
								
								break;
							}
							else if(len < 0) {
								instr.close();
								instr = null;
								outstr.close();
								outstr = null;
								sock.close();
								sock = null;
								
								break;
							}
							
							parseBufOffset += len;
							timeoutTime = System.currentTimeMillis() + 30 * 1000;
							
							FilePacket packet = new FilePacket();
							// Negative means the reply is invalid, 1 means more bytes are needed,
							// and 2 means the header is too long; any other value goes on to the
							// status check.
							retPacket = packet.parsePacket(parseBuf, parseBufOffset, packet);
							if(retPacket < 0) {
								instr.close();
								instr = null;
								outstr.close();
								outstr = null;
								sock.close();
								sock = null;
								
								break;
							}
							else if(retPacket == 1) {//需要接收更多数据
								continue;
							}
							else if(retPacket == 2) {//超长
								instr.close();
								instr = null;
								outstr.close();
								outstr = null;
								sock.close();
								sock = null;
								
								break;
							}
							
							// The status must be exactly the three characters "200"; any other
							// reply ends this attempt.
							if(!(packet.resCode.len == 3 && packet.resCode.str.equals("200"))) {
								instr.close();
								instr = null;
								outstr.close();
								outstr = null;
								sock.close();
								sock = null;
								
								break;
							}
							
							// The next loop pass switches from reading the reply to sending the
							// body.
							transState = 1;
						} catch (SocketTimeoutException e) {
							if(System.currentTimeMillis() < timeoutTime)
								continue;
							else {
								instr.close();
								instr = null;
								outstr.close();
								outstr = null;
								sock.close();
								sock = null;
								
								e.printStackTrace();
								break;
							}
						} catch (Exception e) {
							instr.close();
							instr = null;
							outstr.close();
							outstr = null;
							sock.close();
							sock = null;
							
							e.printStackTrace();
							break;
						}
					}
				} else {
					while(MainService.serviceRunning == 1)
					{
						try {
							int len = instr.read(parseBuf, parseBufOffset, recvLen - parseBufOffset);
							if(len == 0) {
								// End of stream counts as success only if all expected bytes
								// arrived. For example, with fileSize 1000 and transedSize 600,
								// the loop breaks and the retry requests offset 600 and appends.
								if (st.transedSize >= st.fileSize) {
									instr.close();
									instr = null;
									
									outstr.close();
									outstr = null;
									
									sock.close();
									sock = null;
									
									output.close();
									
									return 0;
								}
								else {
									instr.close();
									instr = null;
									
									outstr.close();
									outstr = null;
									
									sock.close();
									sock = null;
									
									break;
								}
							}
							else if(len < 0) {
								if (st.transedSize >= st.fileSize) {
									instr.close();
									instr = null;
									
									outstr.close();
									outstr = null;
									
									sock.close();
									sock = null;
									
									output.close();
									
									return 0;
								}
								else {
									instr.close();
									instr = null;
									
									outstr.close();
									outstr = null;
									
									sock.close();
									sock = null;
									
									break;
								}
							}
							
							parseBufOffset += len;
							timeoutTime = System.currentTimeMillis() + 30 * 1000;
							
							if (transState == 0) {
								FilePacket packet = new FilePacket();
								retPacket = packet.parsePacket(parseBuf, parseBufOffset, packet);
								if(retPacket < 0) {
									instr.close();
									instr = null;
									outstr.close();
									outstr = null;
									sock.close();
									sock = null;
									
									break;
								}
								else if(retPacket == 1) {//需要接收更多数据
									continue;
								}
								else if(retPacket == 2) {//超长
									instr.close();
									instr = null;
									outstr.close();
									outstr = null;
									sock.close();
									sock = null;
									
									break;
								}
								
								if(!(packet.resCode.len == 3 && packet.resCode.str.equals("200"))) {
									instr.close();
									instr = null;
									outstr.close();
									outstr = null;
									sock.close();
									sock = null;
									
									break;
								}
								
								transState = 1;
								// Bytes after the header in the same read are already file data.
								// With parseBufOffset 300 and packetEndOffset 120, 180 bytes are
								// written and offset grows by 180.
								if (parseBufOffset > packet.packetEndOffset) {
									output.write(parseBuf, packet.packetEndOffset, parseBufOffset - packet.packetEndOffset);
									st.transedSize += parseBufOffset - packet.packetEndOffset;
									st.offset += parseBufOffset - packet.packetEndOffset;
								}
								// Resetting to zero makes the next read fill the buffer from its
								// start, since header parsing is no longer needed.
								parseBufOffset = 0;
							}
							else {
								// After the header, each read is written straight to the file.
								output.write(parseBuf, 0, parseBufOffset);
								st.transedSize += parseBufOffset;
								st.offset += parseBufOffset;
								parseBufOffset = 0;
							}
						} catch (SocketTimeoutException e) {
							if(System.currentTimeMillis() < timeoutTime)
								continue;
							else {
								instr.close();
								instr = null;
								outstr.close();
								outstr = null;
								sock.close();
								sock = null;
								
								e.printStackTrace();
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
							instr.close();
							instr = null;
							outstr.close();
							outstr = null;
							sock.close();
							sock = null;
							
							break;
						}
					}
				}
				
				// Reached when the inner loop breaks; that attempt counts as failed.
				retryCount++;
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				
				retryCount++;
			} catch (Exception e) {
				e.printStackTrace();
				
				retryCount++;
			} finally {
				// Closes whatever the attempt left open. Clearing input forces the next attempt to
				// reopen the file and skip to the current offset.
				try {
					if(instr != null)
					{
						instr.close();
						instr = null;
					}
					
					if(outstr != null)
					{
						outstr.close();
						outstr = null;
					}
					
					if(sock != null)
					{
						sock.close();
						sock = null;
					}
					
					if (input != null) {
						input.close();
						input = null;
					}
					
					// the reference is kept so a retry reopens the file for appending
					if (output != null) {
						output.close();
					}
				} catch (Exception e1) {
				}
			}
		}
		
		// Reached when retries are used up or the service flag stops the loops.
		return -1;
	}
	
	/**
	 * Processing types 1 and 3 mark the answer's download as 2 or 3. Types 2 and 4 pass their
	 * params and the state to DbInterface. Type 5 also consults the homework's overall download
	 * state.
	 */
	public static void processFileTransTask(StFileTrans st) {
		if (st.processType == 1) {
			DbInterface.DbQuestionAnswer questionAnswer = (DbInterface.DbQuestionAnswer)st.param1;
			if (st.state == 2)
				questionAnswer.downloadFileState = 2;
			else
				questionAnswer.downloadFileState = 3;
		} else if (st.processType == 2) {
			int pageNO = ((Integer)st.param5).intValue();
			DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit)st.param4;
			DbInterface.DbHomework homework = (DbInterface.DbHomework)st.param3;
			DbInterface.DbHomeworkAnswerCard answerCard = (DbInterface.DbHomeworkAnswerCard)st.param2;
			DbInterface.DbQuestionAnswer questionAnswer = (DbInterface.DbQuestionAnswer)st.param1;
			DbInterface.setCommitHomeworkSubmitFileTransState(homework, submit, pageNO, answerCard, questionAnswer, st.state);
		} else if (st.processType == 3) {
			DbInterface.DbQuestionAnswer questionAnswer = (DbInterface.DbQuestionAnswer)st.param1;
			if (st.state == 2)
				questionAnswer.downloadFileState = 2;
			else
				questionAnswer.downloadFileState = 3;
		} else if (st.processType == 4) {
			int pageNO = ((Integer)st.param4).intValue();
			DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper)st.param3;
			DbInterface.DbQuestionPaperAnswerCard answerCard = (DbInterface.DbQuestionPaperAnswerCard)st.param2;
			DbInterface.DbQuestionAnswer questionAnswer = (DbInterface.DbQuestionAnswer)st.param1;
			DbInterface.setUploadQuestionPaperAnswerFileTransState(questionPaper, pageNO, answerCard, questionAnswer, st.state);
		} else if (st.processType == 5) {
			DbInterface.DbQuestionAnswer questionAnswer = (DbInterface.DbQuestionAnswer)st.param1;
			DbInterface.DbHomework homework = (DbInterface.DbHomework)st.param2;
			if (st.state == 2) {
				questionAnswer.downloadFileState = 2;
				
				int ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
				// A check result of 1 or 2 requests the correction info again; any other result
				// posts the completion message.
				if (ret == 1 || ret == 2) {
					DbInterface.getCorrectHomeworkInfo(homework);
				} else {
					MyHandler.sendMessage(MyMessage.MY_MESSAGE_GETCORRECTHOMEWORKINFOOK);
				}
			} else {
				questionAnswer.downloadFileState = 3;
				// Even on failure, the correction info is requested again for this homework.
				DbInterface.getCorrectHomeworkInfo(homework);
			}
		}
	}
	
	/**
	 * Runs the transfers one after another on the calling thread, and returns as soon as the list
	 * is empty.
	 */
	public static void processAllFileTrans() {
		while(MainService.serviceRunning == 1) {
			int ret;
			StFileTrans st = null;
			
			// Taking and removing the head under one lock keeps two workers from picking up the
			// same entry.
			fileTransLock.writeLock().lock();
			if (fileTransList.size() > 0) {
				st = fileTransList.get(0);
				fileTransList.remove(0);
			}
			fileTransLock.writeLock().unlock();
			
			if (st == null) {
				return;
			}
			
			// A return of 0 becomes state 2 and anything else becomes state 3, before the record
			// update runs.
			ret = processFileTrans(st);
			if (ret == 0)
				st.state = 2;//文件传送成功
			else
				st.state = 3;//文件传送失败
			
			processFileTransTask(st);
		}
	}
	
	/**
	 * Only queues the record: offset, transedSize and state start at 0, and the caller keeps the
	 * returned object to watch its state.
	 */
	public static StFileTrans addFileTrans(int processType, int transType, 
			String localFileName, String serverFileName, long fileSize,
			Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) {
		StFileTrans st = new StFileTrans();
		
		st.processType = processType;
		st.transType = transType;
		st.localFileName = localFileName;
		st.serverFileName = serverFileName;
		st.fileSize = fileSize;
		st.param1 = param1;
		st.param2 = param2;
		st.param3 = param3;
		st.param4 = param4;
		st.param5 = param5;
		st.param6 = param6;
		
		fileTransLock.writeLock().lock();
		fileTransList.add(st);
		fileTransLock.writeLock().unlock();
		
		return st;
	}
}
