/*
 * Builds an outgoing socket packet and carries the address, transport and handlers that go with
 * it. The long constructor copies its arguments into the fields, settles the transport, then
 * either copies the payload as is or wraps it between a marker prefix and suffix with the payload
 * passed through the stack's encoder. getTransport resolves the transport when it is asked for,
 * and describe turns the fields into one log line.
 */
package app.tasks;

/**
 * Holds data to be sent on a socket together with its address, transport and handlers.
 */
public final class SockData
{ 
	public String address="";
	public int port=0;
	public byte[] data=null;
  public String label="";
  public int length=0;

  /**
   * Every path through the long constructor that gets past the two early returns reads this, so a
   * null stack fails there; describe's catch covers a null stack.
   */
  public AppConstants stack=null;

  public Endpoint source=null; //optional
	public boolean rtp=false;
	public int transport=-1;
	public int localPort=-1;
	public PortKnocker ackHandler=null;
	public SendTimer timerHandler=null;
	public SendStats statsHandler=null;
	public SendCallback callbackHandler=null;

/**
 * Takes an explicit transport first, then the stack default, else -1; the constructor can leave
 * the field at -1, and this is where the default is applied for such objects.
 */
public final int getTransport()
 {
 	if (transport>=0)
 	 return transport;

  if (stack!=null)
   return stack.defaultTransport;

 	return -1;
 }
	
	/**
	 * Prints the raw transport field, not getTransport(); any exception, such as a null stack,
	 * gives the fixed fallback string.
	 */
	public final String describe()
	{
		try
    {
    return "SockData: addr: "+stack.formatAddress(address, port)+""
    								+ " localport: "+localPort+""
    								+ ", data length: "+Integer.toString(length)
    								+" transport: "+Integer.toString(transport)
    								+" rtp: "+AppConstants.boolToString(rtp);
    }
    catch (Throwable ex)
    {
    	return "SockData: unknown";	
    }
	}

	/////////////////////////////////////////////////////////////
	////////////- SockData -/////////////////
	///////////////////////////
	public SockData()
	{

	}

///////////////////////////////////////////////////////////////
////////////- SockData -/////////////////
///////////////////////////
public SockData(AppConstants astack, String aaddress, int aport, byte[] adata, int adataLength, String alabel, Endpoint endp, boolean _rtp, boolean bound, int atransport, int alocalPort, PortKnocker _ackHandler, SendTimer _timerHandler, SendStats _statsHandler, SendCallback _callbackHandler)
{	
// Returning here leaves the object empty: data null, length 0, transport -1.
if (adataLength < 1) return;
if (aport < 1 && bound) return;

length = 0;
port = 0;
address = aaddress;
port=aport;
stack=astack;
source = endp;
rtp = _rtp;
localPort = alocalPort;
ackHandler = _ackHandler;
timerHandler = _timerHandler;
statsHandler = _statsHandler;
callbackHandler = _callbackHandler;
label = alabel;

if (atransport >= 0)
 {
 transport = atransport;
 }
else
 {
 if (endp != null)
  transport = endp.getTransport();

 // the field keeps the endpoint value; the stack default is only used for the check below
 atransport = transport;
 if (atransport<0)
  atransport = stack.defaultTransport;
 }

data = new byte[adataLength + 30]; //extra room for the prefix and suffix markers
if (stack.encryptionV2 && bound)
 stack.log(5,"WARNING,using SockData while encv2",false);
// Wrapping happens only when encryptionV2 is off, the send is bound and the transport resolved
// above is 4 or 5, or 3 with tcpEncryption on; every other case takes the plain copy below.
if (!stack.encryptionV2 && bound && (atransport == 4 || atransport == 5 || (atransport == 3 && stack.tcpEncryption>0)))
 {
 int idx=0;

 if (AppConstants.headerVersion >= 1)
  {
  // The marker is followed by a random byte from randomInt(1, 126) and then that byte xored with
  // each of the four header keys, six bytes in all.
  data[0] = stack.headerMarker; //prefix - random byte xored with the header keys
  data[1] = (byte) stack.randomInt(1, 126);
  data[2] = (byte) (data[1] ^ stack.headerKey1);
  data[3] = (byte) (data[1] ^ stack.headerKey2);
  data[4] = (byte) (data[1] ^ stack.headerKey3);
  data[5] = (byte) (data[1] ^ stack.headerKey4);
  idx = 6;
  }
 else
  {
  data[0] = 68; //prefix - start delimiter - not encrypted  
	 data[1] = 97;
	 data[2] = 54;
	 data[3] = 65;
   idx = 4;       
  }
 	
 // With rtp set, one flag byte sits between the prefix and the payload.
 if (rtp)
  data[idx++] = 103;  

 // Payloads longer than 4 bytes go through encodePayload, and its return value, not adataLength,
 // moves idx on; shorter ones are copied verbatim.
 if (adataLength > 4)
  idx += stack.encodePayload(data, idx, adata, adataLength);
 else
  {
  System.arraycopy(adata, 0, data, idx, adataLength);
  idx += adataLength;
  }
 
	if (AppConstants.headerVersion >= 1)
	 {
	 data[idx + 0] = stack.headerMarker; //suffix - random byte xored with the header keys
	 data[idx + 1] = (byte) stack.randomInt(1, 126);
	 data[idx + 2] = (byte) (data[idx + 1] ^ stack.headerKey1);
	 data[idx + 3] = (byte) (data[idx + 1] ^ stack.headerKey2);
	 data[idx + 4] = (byte) (data[idx + 1] ^ stack.headerKey3);
	 data[idx + 5] = (byte) (data[idx + 1] ^ stack.headerKey4);
	 idx += 6;
	 }
 else
  {
  data[idx + 0] = 68; //suffix - end delimiter - not encrypted
  data[idx + 1] = 97;
  data[idx + 2] = 54;
  data[idx + 3] = 65;
  idx += 4;
  }

 // Worked example with header version 1, rtp and a 3-byte payload: 6 prefix + 1 flag + 3 payload +
 // 6 suffix gives length 16, and data[16] is set to 0, a byte that length does not count.
 length = idx;
 data[idx] = 0;
 }
else
 {
 // The buffer stays adataLength + 30 long here, so only length tells how many bytes are real.
 System.arraycopy(adata, 0, data, 0, adataLength);
 length = adataLength;
 }
} //SockData


	
}
