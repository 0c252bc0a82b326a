package com.draroren.network;

import java.nio.ByteBuffer;

/**
 * A socket the runtime drives: Connect, Write, Read and Disconnect answer with return codes, and
 * the caller's callbacks report what finishes later.
 */
public interface ISocket {

	public interface ConnectCB {
		public void OnCallback(int nResult);
	}

	public interface WriteCB {
		public void OnCallback(int nResult);
	}

	public interface ReadCB {
		public void OnCallback(int nResult);
	}

	public interface DisconnectCB {
		public void OnCallback(boolean bTimeout);
	}

	public void setConnectCB(ConnectCB a_cbConnect);

	public void setDisconnectCB(DisconnectCB a_cbDisconnect);

	public void setWriteCB(WriteCB a_cbWrite);

	public void setReadCB(ReadCB a_cbRead);

	public int Connect(String a_sHost, int a_nPort);

	public int Write(ByteBuffer a_oBuffer);

	public int Read(ByteBuffer a_oBuffer);

	public void Disconnect();

}
