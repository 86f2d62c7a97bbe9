import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public final class Message
{
	// message types
	private static final int MSG_NONE = 0;
	private static final int MSG_COMMAND = 1;
	private static final int MSG_RECEIVED = 9;
	private static final int MSG_SEND = 10;
	private static final int MSG_MEDIA = 27;
	private static final int MSG_BROADCAST = 34;

	public static Vector outbox = new Vector();
	
	public boolean active;

	// states
	private int state;
	private String stateArg;

	// message data
	public String[] args;
	public int type;
	public int subType;
	public int option;
	public Vector payload;
	public Object target;
	public EventHandler replyHandler;

	// constructors
	public Message()
	{
		init(MSG_NONE, null, null);
	}

	public Message(int type, Vector payload, Object target)
	{
		init(type, payload, target);
	}

	private final void init(int type, Vector payload, Object target)
	{
		this.active = true;

		this.state = Message.MSG_NONE;
		this.stateArg = "";

		this.type = type;
		this.payload = payload;
		this.target = target;

		this.option = 0;
	}

	private final String getArgString(int arg, int idx)
	{
		try
		{
			return MXit.split(this.args[arg], (char) 0x01)[idx];
		}
		catch (Exception ex)
		{
		}
		return "";
	}

	private final int getArgInt(int arg, int idx)
	{
		try
		{
			return Integer.parseInt(MXit.split(this.args[arg], (char) 0x01)[idx]);
		}
		catch (Exception ex)
		{
		}
		return 0;
	}
	
	private final boolean getArgBool(int arg, int idx)
	{
		try
		{
			return this.getArgString(arg, idx).equals("1");
		}
		catch (Exception ex)
		{
		}
		return false;
	}
	
    public final int getStatusCode()
    {
        return this.getArgInt(1, 0);
    }
    
	public final String getNickname()
	{
		String value = this.getArgString(2, 1);
		if (value.equals(""))
		{
            value = MXit.getDefaultNickname();
		}
		return value;
	}
    
	public final long getElapsedSeconds()
	{
		MainCanvas.elapsedBase = this.getArgInt(2, 2);
		if (MainCanvas.elapsedBase != 0)
		{
			return ((System.currentTimeMillis() / 1000) - MainCanvas.elapsedBase);
		}
		return 0;
	}
    
	public final String getText()
	{
		return this.getArgString(2, 3);    
	}
    
	public final boolean isEnabled()
	{
		return this.getArgBool(2, 6);
	}
	
	public final int getLevel()
	{
		int value = this.getArgInt(2, 5);
		if (value == 0)
		{
			value = 1;
		}
		return value;
	}

	public final boolean isVisible()
	{
		return this.getArgBool(3, 0);
	}
	
	public final void applySettings()
	{
		String[] vals = MXit.split(this.args[1], (char)0x01);		
		String avatarId = null;
		String settings = null;
		
		synchronized (Contact.contacts)
		{
			Contact contact = (vals[0].equals("")) ? MXit.ownContact : Contact.findByAddress(vals[0]);     		
			boolean self = contact == MXit.ownContact;

			for (int i = 2; (contact != null) && (i < vals.length); i++) // none for an address not in the list
			{
				String name = vals[i];
				if (i + 1 < vals.length)
				{
					boolean hasValue = !vals[i + 1].equals("");

					// each handled setting also skips the entry following its value
					if ("statusmsg".equals(name))
					{
						contact.info = (hasValue) ? MXit.truncate(this.getArgString(1, ++i), 256) : null;
						if (self) { MXit.updateStatusMessage(); }
						i++;
					}
					else if ("gender".equals(name))
					{
						if (hasValue) { contact.gender = this.getArgInt(1, ++i); i++; }
					}
					else if ("hidenumber".equals(name))
					{
						if (hasValue) { contact.hideNumber = this.getArgBool(1, ++i); i++; }
					}
					else if ("fullname".equals(name))
					{
						if (hasValue && self) { contact.fullName = this.getArgString(1, ++i); i++; }
					}
					else if ("prevstatusmsgs".equals(name))
					{
						if (self) { MXit.previousStatusMessages = this.getArgString(1, ++i); i++; }
					}
					else if ("lastmodified".equals(name))
					{
						if (hasValue && self) { MXit.profileModified = this.getArgLong(1, ++i); i++; }
					}
					else if ("birthdate".equals(name))
					{
						if (hasValue) { contact.birthDate = this.getArgString(1, ++i); i++; }
					}
					else if ("firstname".equals(name))
					{
						if (hasValue) { contact.firstName = this.getArgString(1, ++i); i++; }
					}
					else if ("lastname".equals(name))
					{
						if (hasValue) { contact.lastName = this.getArgString(1, ++i); i++; }
					}
					else if ("email".equals(name))
					{
						if (hasValue) { contact.email = this.getArgString(1, ++i); i++; }
					}
					else if ("mobilenumber".equals(name))
					{
						if (hasValue) { contact.mobileNumber = this.getArgString(1, ++i); i++; }
					}
					else if (MXit.avatarsEnabled && "avatarid".equals(name))
					{
						avatarId = (hasValue) ? this.getArgString(1, ++i).toUpperCase() : null;
							
						if (MXit.setAvatar(contact, avatarId, true) && self)
						{
							MainCanvas.instance.refresh(MXit.avatarView);
						}
						i++;
					}
					else if ("/client/settings".equals(name))
					{
						settings = this.getArgString(1, ++i);
						i++;
					}
				}
			}

			BaseScreen screen = MainCanvas.currentScreen();
			if ((MXit.userSettingsEnabled) && (settings != null))
			{
				if (settings.trim().equals(""))
				{
					MXit.userSettingsPending = false;
				}
				else
				{
					AppCommand msgCmd = new AppCommand((short) 198);
					msgCmd.data = settings;
					screen.handleCommand(msgCmd);
				}
			}

			if (screen.type == 104)
			{
				MainCanvas.instance.setScreen(187, MainCanvas.currentScreen());
			}
			else if ((self) && (screen.type == 5))
			{
				AppCommand msgCmd = new AppCommand((short) 16);
				screen.handleCommand(msgCmd);
			}
			else
			{
				MainCanvas.refresh();
			}
			
			if (self)
			{
				MainCanvas.updateContact(contact);
				MXit.saveContacts();
			}
		}
	}
	
	public final Vector toContacts()
	{
        Vector results = new Vector();
		Contact contact;
		String[] vals;
    	for (int c = 1; c < this.args.length; c++)
	    {
			if (!this.args[c].trim().equals("")) //skip blank records
			{
				vals = MXit.split(this.args[c], (char) 0x01);

				try
				{
					contact = new Contact();

					if ((this.subType == 7) || (this.subType == 200))
					{
						contact.address = vals[0];
						contact.status = Byte.parseByte(vals[1]);
						contact.subtype = Byte.parseByte(vals[2]);
						if (!("".equals(vals[4]))) { contact.info = vals[4]; }
						if (MXit.avatarsEnabled) { contact.note = (vals[5].equals("")) ? null : vals[5].toUpperCase(); }
						contact.lastUpdate = 9223372036768375807L;
						contact.name = "";
						contact.nick = "";
					}
					else
					{
						contact.nick = vals[0];
						contact.address = vals[1];
						contact.name = vals[2];
						contact.status = Byte.parseByte(vals[3]);
						contact.setType(Byte.parseByte(vals[4]));
						contact.subtype = Byte.parseByte(vals[5]);
						int permissions = MXit.parseInt(vals[6], 0);
						contact.hideNumber = (permissions & 0x02) != 0;
						contact.grade = vals[7].charAt(0);
						contact.normalize();

						if (this.target instanceof Contact)
						{
							contact.presenceInfo = ((Contact)this.target).presenceInfo;
							MXit.saveContacts();
						}

						contact.info = contact.getStatusText();
                	}
                    
                    results.addElement(contact);
				}
				catch (Exception ex)
				{
				}
			}
        }

        return results;
	}
	
	public final ChatMessage parseRecord()
	{
		ChatMessage record = null;
		
		try
		{    
			if (this.args.length >= 3)
			{
				String[] fields = MXit.split(this.args[1], (char) 0x01); // from[0] time[1] subtype[2]
				int time = 0;
				byte subtype = 1;

				try
				{
					time = Integer.parseInt(fields[1]);   //time
					subtype = Byte.parseByte(fields[2]);    //subtype
				}
				catch (Exception ex)
				{
				}

				record = new ChatMessage(Contact.findByAddress(fields[0]), time, subtype, this.args[2]);

				if (fields.length >= 5)
				{
					try
					{
						record.label = fields[3];
						record.flags = Integer.parseInt(fields[4]);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		catch (Exception ex)
		{	
        }
		
		return record;
	}
	
	public final Vector toItems()
	{
        Vector results = new Vector();
        for (int c = 1; c < this.args.length; c++)
        {
			if (!this.args[c].trim().equals("")) //skip blank records
			{
				String[] vals = MXit.split(this.args[c], (char) 0x01);
                int type = Integer.parseInt(vals[2]);
				
				results.addElement(new Contact(0, "", vals[0], vals[1], -2, type,
                vals[4], ((14 == type) ? vals[5] : null),
				Integer.parseInt(vals[3]) == 1));
            }
        }

        return results;
	}

	public final Contact getContact()
	{
		if (this.target instanceof Contact)
		{
			return (Contact)this.target;
		}
		return null;
	}

	/* STATES */
	private void setState(int code, String arg)
	{
		this.state = code;
		this.active = (code == MSG_NONE);
		this.stateArg = arg;
	}
	
	public final boolean isCommandType()
	{
		return ((this.type == 11) || (this.type == MSG_COMMAND));
	}	
		
	public final void setStateCode(int code)
	{
		switch (code)
		{
			case 0x28: setState(code, MXit.getString(1101)); break;
			case 0x0:  setState(code, ""); break;
			case 0x63: setState(0,    ""); break;
			default:   setState(code, MXit.getString(1102));
		}
	}
	
	public final int getState()
	{
		return this.state;
	}

	public final String getStateArg()
	{
		return this.stateArg;
	}

	private int readPos;
	private int readLimit;

	private final void skipBytes(DataInputStream di, int n) throws IOException
	{
		int last = 1;	
		while ((n > 0) && (last > 0)) // skipBytes gives 0 at the end of the stream
		{
			last = di.skipBytes(n);
			n = n - last;
			this.readPos += last;
		}
	}
	
	private void resetReadCounter(int len)
	{
		this.readPos = 0;
		this.readLimit = len;
	}
	
	private String readString(InputStream di, int split) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		while (true)
		{
			int b = di.read();
			this.readPos += 1;
			if ((b == -1) || (b == 0))
			{
				break;
			}
			sb.append((char)b);
			if (this.readPos >= this.readLimit)
			{
				break;
			}
		}
		return sb.toString();
	}
	
	private final int readByte(InputStream di) throws IOException
	{
		this.readPos += 1;
		return di.read();
	}

	private final int readInt(DataInputStream di) throws IOException
	{
		this.readPos += 4;
		return di.readInt();
	}

	private final long readLong(DataInputStream di) throws IOException
	{
		this.readPos += 8;
		return di.readLong();
	}

	private final String readUtf(DataInputStream di) throws IOException
	{
		String value = di.readUTF();
		this.readPos += MXit.utfLength(value);
		return value;
	}
	
	private final void readBytes(DataInputStream di, byte[] b, int off, int len) throws IOException
	{
		di.readFully(b, off, len);
		this.readPos += len;
	}

	// allocates a buffer for a field that must fit in the remaining data
	private final byte[] newBuffer(int len) throws IOException
	{
		if ((len < 0) || (len > this.readLimit - this.readPos))
		{
			throw new IOException();
		}
		return new byte[len];
	}
	
	// parses a status code line with an optional message
	private void applyStateLine(String line)
	{
		String[] fields = MXit.split(line, (char) 0x01);

		int code = Integer.parseInt(fields[0]);
		if (fields.length > 1)
		{
			this.setState(code, ((code == 16) ? fields[1] : MXit.decodeText(fields[1])));
		}
		else
		{
			this.setStateCode(code);
		}
	}

	public final boolean readMessages(InputStream in, int maxReadLength, Message src)
	{
		boolean responseProcessed = false;

		this.resetReadCounter(maxReadLength);
		this.setStateCode(0); // assume will clear all errors

		try
		{
			while (this.readPos < this.readLimit)
			{
				this.subType = Integer.parseInt(this.readString(in, 0));

				if (this.type == MSG_NONE)
				{
					this.type = this.subType;
				}

				// take over the request's data when this message answers it
				if (!responseProcessed && (src != null)
						&& ((this.type == src.type) || ((this.type == MSG_MEDIA) && (this.option == src.option)) || ((this.type == 17) && ((src.type == 3) || (src.type == MSG_RECEIVED) || (src.type == 51) || (src.type == MSG_MEDIA)))))
				{
					this.payload = src.payload;
					this.target = src.target;
					this.replyHandler = src.replyHandler;
					responseProcessed = true;
				}

				if (this.subType == MSG_MEDIA)
				{
					this.applyStateLine(this.readString(in, 0));
					this.parseRecords(new DataInputStream(in), false);
				}
				else
				{
					if (this.readPos < this.readLimit)
					{
						byte[] buf = new byte[this.readLimit - this.readPos];
						this.readBytes(new DataInputStream(in), buf, 0, buf.length);

						int textEnd = 0;
						while ((textEnd < buf.length) && (buf[textEnd] != 0x02))
						{
							textEnd++;
						}

						String text = MXit.decodeString(buf, 0, textEnd);
						textEnd++;

						if (textEnd < buf.length)
						{
							this.readPos = 0;
							this.readLimit = buf.length - textEnd;
							in = new ByteArrayInputStream(buf, textEnd, this.readLimit);
						}

						this.args = MXit.split(text, (char) 0x00);
						this.applyStateLine(this.args[0]);
					}
				}

				MainCanvas.instance.dispatch(this);
			}
		}
		catch (Exception ex)
		{
			this.setStateCode(-1);
		}

		return responseProcessed;
	}
	
	final byte[] getFirstPayload()
	{
		return (byte[])this.payload.elementAt(0);
	}
	
	final byte[] getSecondPayload()
	{
		return (byte[])this.payload.elementAt(1);
	}
	
	public final void readContacts(DataInputStream in, boolean resetGroup) throws IOException
	{
        try
        {
            synchronized (Contact.contacts)
        	{
                Contact contact;
				String address;
				String avatarId;

	            int count = this.readInt(in);
	
	            if (count > 0)
	            {
	                for (int i = 0; i != count; i++)
                    {
						address = this.readUtf(in); // address
						contact = Contact.findByAddress(address);
						avatarId = this.readUtf(in);
						this.readUtf(in);
						this.readByte(in);
						this.readInt(in);
						this.readInt(in);
						int type = this.readInt(in); // type
						byte[] image = this.newBuffer(this.readInt(in)); // value
						this.readBytes(in, image, 0, image.length);
						
						while ((Runtime.getRuntime().freeMemory() < 70060) && !MXit.ensureFreeMemory(70060))
		                {
        		            if (!Contact.releaseImages())
                    		{
								throw new OutOfMemoryError();
                		    }
		                }
						
	                	if (contact != null)
                    	{
			                boolean updateAvatar = (type == MainCanvas.avatarType);

        				    if ((!avatarId.equals(contact.note)) || ((updateAvatar && contact.avatarData[0] == null) || (!updateAvatar && contact.avatarData[1] == null)))
			                {
								contact.note = avatarId;
								if (resetGroup) { contact.dirty = true; }
								if (updateAvatar)
								{
									contact.avatarData[0] = image;
								}
								else if (type == 96)
								{
									contact.avatarData[1] = image;
								}
                            }
                        }
                    }
	            }
	            else
	            {
				    contact = Contact.findByAddress(address = this.readUtf(in)); // address
			    	if (contact != null)
				    {
			    	   contact.reset();
			        }
    	        }
		    }		
        }
        catch (OutOfMemoryError e)
        {
            MXit.setLowMemory(true);
        }
    }

	private void readResources(DataInputStream in)
	{
		try
		{
			int count = this.readInt(in); // numRecords
			for (int i = 0; i < count; i++)
			{
				String id = this.readUtf(in); // resourceId
				int fileSize = this.readInt(in); // fileSize
				long modified = this.readLong(in); // modified
				String type =  this.readUtf(in); // type
			
				int index;

				if (type.equals("application/mxit-skin"))
				{
					if ((index = MXit.skins.indexOf(id)) >= 0)
					{
						if (fileSize == 0)
						{
							MXit.skins.removeElementAt(index+2);
							MXit.skins.insertElementAt(modified + "", index + 2);
						}
						else
						{
							MXit.skins.removeElementAt(index+3);
							MXit.skins.insertElementAt("1", index + 3);
						}
					}
				}
				else if (type.equals("application/mxit-emo"))
				{
					Pack pack = (Pack)Pack.findByName(id);

					// only if the resource id still matches
					if (id.equals(pack.name))
					{
						if (fileSize == 0)
						{
							pack.timeStamp = modified;
	   						pack.setTimeStamp(modified);
						}
						else
						{
							Pack.useCache = false;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	private void parseRecords(DataInputStream in, boolean twoByte) throws IOException
	{
		boolean done = false;
		int fieldStart;
		int fieldLength;

		while ((this.readPos < this.readLimit) && !done)
		{
			// read field type
			this.option = this.readByte(in); // fieldType
			if (!twoByte && (this.option == 2))
			{
				return;
			}
			
			fieldLength = this.readInt(in); // fieldLength
			fieldStart = this.readPos;

			switch (this.option)
			{
				case 0x01:
				{
					String id = this.readUtf(in);
					String avatarId = this.readUtf(in);
					int type = this.readByte(in);
					byte[] value = this.newBuffer(this.readInt(in));
					this.readBytes(in, value, 0, value.length);

					if (((type == 1)
					 || (!("".equals(id))
					 && !("".equals(avatarId))
					 && (id.length() == 36)
					 && (id.indexOf('?') == -1))))
					{
						String sendCmd  = "0";
						MXit.clearAvatar(avatarId);
						
						if (type == 0)
						{
							MXit.saveAvatar(avatarId, value);
						}
						else
						{
							sendCmd = "3";
						}

						int index = MXit.avatars.indexOf(avatarId);

						if (index == -1)
						{
							MXit.avatars.addElement(id);
							MXit.avatars.addElement(avatarId);
							MXit.avatars.addElement(sendCmd);
						}
						else
						{
							MXit.avatars.setElementAt(id, index - 1);
							MXit.avatars.setElementAt(sendCmd, index + 1);
						}
             
                        MXit.saveAvatars();
					}
				}
				break;

				case 0x02:
				{
					int len = fieldLength - 6;

					int pid = this.readByte(in);
					int progress = this.readByte(in); // progress					
					int type = this.readInt(in); // type

					byte[] data = this.newBuffer(len);
					this.readBytes(in, data, 0, data.length); // data
					
					MainCanvas.instance.setProgress(MXit.decodeUtf(data), progress * 1000, pid, type);
				}
				break;

				case 0x03:
				{
					MainCanvas.instance.loaded[MainCanvas.instance.index] = true;
				}
				break;

				case 0x06:
				{
					try
					{
						if (this.readPos < this.readLimit)
						{
							MediaResource res = new MediaResource();
							res.key = this.readLong(in);    
							res.parent = Contact.findByAddress(this.readUtf(in)); // fromAddress
							res.style = res.sourceType = this.readInt(in); // srcType: its bits are the links ChatMessage.render offers (0x5c forward, 0x1c01 save)
							this.readUtf(in); // name
							res.slaveId = this.readUtf(in); // slaveId
							res.modified = this.readLong(in); // modified
							res.fileName = this.readUtf(in); // fileName
							res.storedSize = MXit.parseInt(this.readUtf(in), 0); // size in bytes, shown by the offer line until the data comes
							res.flags = this.readInt(in); // messageFlags
							
							if (res.parent == null) break; // an offer from an address not in the list is dropped, as its chat messages are
							MediaResource.register(res, res.key); // kept for the data field that follows
							if ((res.flags & 0x02) != 0)
							{
								AppCommand cmd = new AppCommand((short) 57);
								cmd.data = res;
								res.parent.getSession().handleCommand(cmd);
							}
							else
							{
								res.parent.deliver(new ChatMessage(res));
							}
						}
		            } 
					catch (IOException e) {}
				}
				break;
				
				case 0x08:
				{
					if (this.readPos < this.readLimit)
					{
						int result = 0;   // return value
						long timestamp = 0; // timestamp
						ChatMessage message = null;   // message
						MediaResource res = null;  // resource
						String errorMessage = MXit.getString(1105);
						boolean streaming = false;
						int linePos = 0;
						TextLayout session = null;
						char[] progressBar = null;

						try
						{
							if (this.target instanceof ChatMessage)
							{
								message = (ChatMessage)this.target;
							}

							timestamp = this.readLong(in); // timestamp
							this.readInt(in);
							int len = this.readInt(in); // data length
							if (len == 0)
							{
								len = fieldLength - 20;
							}

							int count  = this.readInt(in); //count

							byte[] data  = this.newBuffer(len); //data
							res = MediaResource.find(timestamp);
							streaming = ((res != null) && res.streaming);

							if (streaming)
							{
								int readCount = 0;
								boolean yielded;

								if ((res != null) && (res.parent != null))
								{
									session = res.parent.getSession();
									if (message != null)
									{
										linePos = ChatMessage.evict(message, true, false, false);
										progressBar = session.createProgress(110, res.fileName, 0, len, linePos);
									}
									else
									{
										progressBar = ((char[][])res.progressLabels)[0];
									}
									yielded = false;
								}
								else
								{
									yielded = true;
								}

								// read blocks of up to 1000 bytes, serving events before each block
								while (true)
								{
									if (yielded)
									{
										if (readCount < len)
										{
											int chunk = Math.min(1000, len - readCount);
											this.readBytes(in, data, readCount, chunk);
											readCount += chunk;
	                                        TextLayout.updateProgress(readCount, progressBar);
											yielded = false;
											continue;
										}
										break;
									}
									MainCanvas.tick();
									yielded = true;
								}
							}
							else
							{
								this.readBytes(in, data, 0, data.length);
							}

							if (this.replyHandler != null)
							{
								if (res != null)
								{
									res.setData(data);
								}
								
								AppCommand cmd = new AppCommand((short) 84);
								cmd.data = res;
								AppCommand.post(cmd, this.replyHandler);
							}
							else if ((res != null) && (res.parent != null))
							{
								res.setData(data); // data whichever (data or token)
								if (res.checkChecksum(count))
								{
									session = res.parent.getSession();
									session.removeProgress(progressBar);
									ChatMessage received = new ChatMessage(res);
									session.addMessage(res.parent, received, 2, (message == null) ? -1 : linePos);

									if (res.getSize() != 0)
									{
										if ((((res.flags & 0x100) != 0) && (MainCanvas.currentScreen() == session))
										 || ((res.flags & 0x200) != 0))
										{
											errorMessage = res.loadResource(session);
											if (errorMessage != null)
											{
												result = 8;
											}
										}
									}
								}
								else
								{
									result = 9;
								}
							}
							else if (MXit.userSettingsEnabled && "usersettings_context".equals(this.target))
							{
								res.setData(data);
								if (res.checkChecksum(count))
								{
									errorMessage = res.loadResource((BaseScreen) null);
									if (errorMessage == null)
									{
										MXit.userSettingsResources.removeElement(new Long(res.key));
										if (MXit.userSettingsResources.size() == 0)
										{
											MXit.userSettingsPending = false;
											MainCanvas.instance.reloadSettings();
										}
									}
									else
									{
										result = 8;
									}
								}
								else
								{
									result = 9;
								}
							}
							else
							{
								result = 10;
							}
						}
						catch (OutOfMemoryError e)
						{
							result = 12;
						}
						catch (Throwable ex)
						{
							result = 11;
							errorMessage = MXit.getString(1112);
						}

						if (result != 0)
						{
							MediaResource.unregister(timestamp);

							BaseScreen screen = MainCanvas.defaultScreen;
							if ((res != null) && (res.parent != null))
							{
								screen = res.parent.getSession();
							}

							if (session != null)
							{
								session.removeProgress(progressBar);
							}

							MainCanvas.showAlertText(errorMessage, screen, false);
						}

						ChatSession.sendAckRequest(timestamp, 0, result, null, null);
					}
				}
				break;

				case 0x0A:              
				{
					if ((this.target instanceof MediaResource) && ((MediaResource)this.target).parent != null)
					{
						MediaResource res = (MediaResource)this.target;
						if (this.state == 0)
						{						
							if (fieldLength >= 8) res.key = this.readLong(in); // the shared file's key, which its remove (27/11) names
							TextLayout.setStatus(res, res.fileName + (res.parent.pendingRemoval ? MXit.getString(332) : MXit.getString(330) ));
							if (res.dirty)
							{
								// findFirstByType gives a copy: the message goes to the chat of the stored entry
								Contact.findByAddress(Contact.findFirstByType(8192).address).getSession().addSystemMessage(res.fileName + " " + MXit.getString(332), -1);
							}
						}
						else
						{
							TextLayout.setStatus(res, res.fileName + MXit.getString(439));
						}
					}
				}
				break;

				case 0x0B:
				{
					MediaResource res = (MediaResource)this.target;
					if (res != null)
					{
						TextLayout.setStatus(res, res.fileName + ((this.state == 0) ? ((res.parent.pendingRemoval ? MXit.getString(332) : MXit.getString(331) ))
							  		  : MXit.getString(439) ));
					}

					if (MXit.resourceListEnabled)
					{
						if (ResourceList.instance != null)
						{
							ResourceList.instance.refresh();
						}
					}
				}
				break;
				
				case 0x0E:
				{
					if ((MXit.avatarsEnabled) && this.readPos < this.readLimit)
					{
						this.readContacts(in, true);
                        MXit.setContactsUpdated(true);
						Contact.resort(); // build full groupings

						if (MainCanvas.currentScreen().type == 104)
						{
							MainCanvas.instance.setScreen(187, MainCanvas.currentScreen());
						}
						else
						{
                            MainCanvas.refresh();
                        }
				    }
				}
				break;

				case 0x0F:
				{
					this.readResources(in);
				}
				break;

				case 0x7E:
				{
					done = true;
				}
				// falls through to skip the field

				default: 
				{
					this.skipBytes(in, fieldLength);
				}
			}
			
			// sync to fieldLength
			int pos = (this.readPos - fieldStart);
			if ((this.readPos - fieldStart) < fieldLength)
			{
				this.skipBytes(in, fieldLength - pos);
			}
		}
	}
	
	public static void parseStream(byte[] data) throws IOException
	{
		if (data != null)
		{
			Message msg = new Message();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			msg.resetReadCounter(in.available());
			msg.parseRecords(in, true);
		}
	}
    
	// used to search a message queue
	public final boolean equals(Object o)
	{
		Message other = (Message)o;
		
		if (other == null)
		{
			return false;
		}
		else  if ((other.type != this.type) || (other.subType != this.subType) || (other.option != this.option))
		{
			return false;
		}
		else if (!this.valuesEqual(this.target, other.target))
		{
			return false;
		}
		else if (!this.valuesEqual(this.payload, other.payload))
		{
			return false;
		}
		else if (!this.valuesEqual(this.args, other.args))
		{
			return false;
		}
		
		return true;
	}

	private boolean valuesEqual(Object v1, Object v2)
	{
		if ((v1 != null) || (v2 != null))
		{
			if ((v1 == null && v2 != null) || ((v1 != null) && (v2 == null)))
			{
				return false;
			}
			else if ((v1 instanceof Vector) && (v2 instanceof Vector))
			{
				if (((Vector)v1).size() != ((Vector)v2).size())
				{
					return false;
				}
				else
				{
					for (int i = 0; i < ((Vector)v1).size(); i++)
					{
						if (!valuesEqual(((Vector)v1).elementAt(i), ((Vector)v2).elementAt(i)))
						{
							return false;
						}
					}
				}
			}
			else if ((v1 instanceof MediaResource) && (v2 instanceof MediaResource))
			{
				MediaResource r1 = (MediaResource)v1;
				MediaResource r2 = (MediaResource)v2;

				if ((r1.parent != r2.parent) || !r1.fileName.equals(r2.fileName))
				{
					return false;
				}
			}
			else if ((v1 instanceof String) && (v2 instanceof String))
			{
				if (!((String)v1).equals((String)v2))
				{
					return false;
				}
			}
			else if ((v1 instanceof byte[]) && (v2 instanceof byte[]))
			{
				if (((byte[])v1).length != ((byte[])v2).length)
				{
					return false;
				}
			}
		}

		return true;
	}
    
    private static byte[] serialize(Object o)
	{
		byte[] bytes = null;
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		try
		{
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			
			if (o instanceof Message)
			{
				Message msg = (Message)o;

				dos.writeInt(msg.type);
				dos.writeInt(msg.subType);
				dos.writeInt(msg.option);

				if ((msg.type == Message.MSG_MEDIA)
				 || (msg.subType == Message.MSG_MEDIA))
				{
					Vector v = msg.payload;

					dos.writeInt(v.size());
					for (int i = 0; i < v.size(); i++)
					{
						byte[] part = (byte[])v.elementAt(i);
						dos.writeInt(part.length);
						dos.write(part);
					}

					MediaResource res = (MediaResource)msg.target;
					Contact contact = res.parent;

                    dos.writeUTF(res.slaveId);
                    dos.writeUTF(res.fileName);
                    dos.writeLong(res.key);
                    dos.writeInt(res.flags); // flags
                    dos.writeInt(res.sourceType);

                    dos.writeUTF(contact.address); // address
                    dos.writeUTF(contact.name); // full name
                    dos.writeUTF(contact.nick); // nick name
                    dos.writeInt(contact.type);
				}
				else if ((msg.type == Message.MSG_SEND) ||
                         (msg.type == Message.MSG_BROADCAST))
                {
					Vector v = msg.payload;
					dos.writeInt(v.size());

					for (int i = 0; i < v.size(); i++)
					{
						dos.writeUTF((String)v.elementAt(i));
					}
                }
                else if (msg.subType == Message.MSG_RECEIVED)
                {
                    String[] rows = msg.args;
                    dos.writeInt(rows.length);
                    for (int i = 0; i < rows.length; i++)
	                {
                        dos.writeUTF(rows[i]);
					}
				}
			}

			bytes = baos.toByteArray();
		}
		catch (Exception e)
		{
			bytes = null;
		}
		
		return bytes;
	}

	public static Message deserialize(DataInputStream dis)
	{
		Message msg = new Message();
		try
		{
			msg.type = dis.readInt();
			msg.subType = dis.readInt();
			msg.option = dis.readInt();

            if ((msg.type == Message.MSG_MEDIA)
			 || (msg.subType == Message.MSG_MEDIA))
			{
		        byte[][] parts = new byte[dis.readInt()][];
		        Vector v = new Vector(parts.length);
                MediaResource res = new MediaResource();
                Contact contact = new Contact();

		        for (int i = 0; i < parts.length; i++)
		        {
			        v.addElement(parts[i] = new byte[dis.readInt()]);
			        dis.read(parts[i]);

                    if (msg.subType == Message.MSG_MEDIA)
		            {
		                res.data = parts[i]; // image
			        }

					if (i == 1)
		            {
		                res.data = parts[i]; // image
                        res.progressLabels = new char[][] { TextLayout.newProgress(0, parts[i].length, new Vector()) };
			        }
		        }
		        msg.payload = v;
                     
                res.slaveId = dis.readUTF();
                res.fileName = dis.readUTF();
                res.key = dis.readLong();
                res.flags = dis.readInt(); // flags
                res.sourceType = dis.readInt();

                contact.address = dis.readUTF(); // address
                contact.name = dis.readUTF(); // fullname
                contact.nick = dis.readUTF(); // nickname
                contact.setType(dis.readInt()); // type

                res.parent = contact;     // contact
		        msg.target = res;	

				if (msg.subType == Message.MSG_MEDIA)
                {
                    MediaResource.register(res, res.key);
                    if (Contact.findByAddress(contact.address) == null)
                    {
                        Contact.insert(contact, false);
                    }
                    res.parent = contact = Contact.findByAddress(contact.address); // the entry loaded at start, not a second one
                    contact.deliver(new ChatMessage(res));
                    msg.subType = Message.MSG_NONE;
                }
			}
            else if (msg.subType == Message.MSG_RECEIVED)
            {
                String[] rows = new String[dis.readInt()];
                for (int i = 0; i < rows.length; i++)
                {
                    rows[i] = dis.readUTF();
                }
                msg.args = rows;
            }
            else if ((msg.type == Message.MSG_SEND) ||
                     (msg.type == Message.MSG_BROADCAST))
            {
				int size = dis.readInt();
				Vector v = new Vector(size);
	            for (int c = 0; c < size; c++)
	            {
					v.addElement(dis.readUTF());
		        }
                msg.payload = v;
            }
		}
		catch (Exception e)
		{
		}

		return msg;
	}

	public static final Vector loadMessages()
	{
		Vector msgs = new Vector();
		DataInputStream dis;
		try
		{
			dis = MXit.openRecord("usm");
			for (int c = dis.readInt(); c > 0; c--)
			{
				msgs.addElement(deserialize(dis));
			}
			dis.close();
		}
		catch (Exception e)
		{
		}

		return msgs;
	}

	/** Shows the unseen messages that saveNotifications wrote as received ones, then clears the store. */
	public static final void loadNotifications()
	{
		try
		{
			DataInputStream dis = MXit.openRecord("urm");
			for (int c = dis.readInt(); c > 0; c--)
			{
				Message msg = deserialize(dis);
				if (msg.subType == Message.MSG_RECEIVED)
				{
					MainCanvas.instance.dispatch(msg);
				}
			}
			dis.close();
		}
		catch (Exception e)
		{
		}
		MXit.deleteRecordStore("urm");
	}

	public static final void saveNotifications()
	{
		outbox.removeAllElements();
		if (MainCanvas.notificationCount > 0)
		{
			synchronized (Contact.contacts)
			{
                Contact contact;
				ChatMessage chatMessage;
                for (Enumeration e = Contact.contacts.elements(); e.hasMoreElements(); )
        	    {
					contact = (Contact)e.nextElement();

					if (contact.hasSession() && (contact.isRealContact() || Contact.isProtocolType(contact.type)))
					{
						int notifycount = contact.getSession().getNotificationCount();
						if (notifycount > 0)
						{
							Vector recent = ChatMessage.getRecent(notifycount, contact);
		                    
							while (notifycount > 0)
							{
								chatMessage = (ChatMessage)recent.elementAt(--notifycount);
								Message msg = new Message();
            					if ((chatMessage.type == 2)
								 || (chatMessage.type == 1)
								 || (chatMessage.type == 6)
								 || (chatMessage.type == 7))
								{
									msg.subType = Message.MSG_RECEIVED;
									msg.args = new String[] { "0", contact.address + '\u0001' + chatMessage.timestamp + '\u0001' + chatMessage.type + '\u0001' + '\u0001' + chatMessage.flags, chatMessage.toText() };
									
									outbox.addElement(msg);
								}
								else if (chatMessage.type == -1)
								{
									msg.subType = Message.MSG_MEDIA;
									msg.target = chatMessage.item;
									msg.payload = new Vector(1);
									if (chatMessage.item.data != null) // an offer not yet downloaded is saved without data
									{
										msg.payload.addElement(chatMessage.item.data);
									}

									outbox.addElement(msg);
								}
							}
						}
					}
                }
	        }
		}

        if (outbox.size() > 0)
        {
            try
            {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

				dos.writeInt(outbox.size());
				for (int c = 0; c < outbox.size(); c++)
				{
					dos.write(serialize(outbox.elementAt(c)));
				}

				MXit.saveRecord("urm", baos);
            }
	        catch (Exception e)
		    {
            }
        }
        else
        {
            MXit.deleteRecordStore("urm");
        }

	}
	
    public static void saveMessages()
	{
		Object[] msgQueue = ChatSession.getQueuedItems();
		if (msgQueue != null)
		{
		    try
		    {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				Message msg;
                Message lastAdded = null;

				int count = msgQueue.length;
				Vector msgs = new Vector(count);

                for (int i = 0; i < count; i++)
				{
					msg = (Message)msgQueue[i];
					if ((msg.type == Message.MSG_MEDIA)
					 || (msg.type == Message.MSG_SEND)
					 || (msg.type == Message.MSG_BROADCAST))
					{
						if ((lastAdded == null) || (!lastAdded.equals(msg)))
						{
					        msgs.addElement(lastAdded = (Message)msgQueue[i]); // add, if same type has not been added
						}
					}
				}

				int size = msgs.size();				
				dos.writeInt(size);
				for (int c = 0; c < size; c++)
				{
					dos.write(serialize(msgs.elementAt(c)));
				}
				MXit.saveRecord("usm", baos);
			}
	        catch (Exception e)
		    {
            }
        }
    }	
	
	private long getArgLong(int arg, int idx)
	{
		try
		{
			return Long.parseLong(this.getArgString(arg, idx));
		}
		catch (Exception ex)
		{
		}
		return 0;
	}
	
	public final long getTimestamp()
	{
        if (this.type == 58)
        {
            return this.getArgLong(1, 0);
        }
		return this.getArgLong(2, 7);
	}

	public final String getToken()
	{
		return this.getArgString(2, 8);
	}
}
