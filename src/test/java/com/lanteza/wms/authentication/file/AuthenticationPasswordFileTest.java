package com.lanteza.wms.authentication.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AuthenticationPasswordFileTest
{
	private static void write(File file, String text) throws Exception
	{
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}

	@Test
	public void readsUsersAndRereadsTheChangedFile() throws Exception
	{
		File file = File.createTempFile("users", ".password");
		file.deleteOnExit();
		write(file, "# user password\nalice secret\n\nbob\n");

		AuthenticationPasswordFile passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(file);
		assertSame(passwordFile, AuthenticationPasswordFiles.getInstance().getPasswordFile(file));
		assertEquals("secret", passwordFile.getPassword("alice"));
		assertTrue(passwordFile.userExists("bob"));
		assertNull(passwordFile.getPassword("bob"));
		assertFalse(passwordFile.userExists("carol"));

		write(file, "alice changed\ncarol pass\n");
		assertEquals("changed", passwordFile.getPassword("alice"));
		assertTrue(passwordFile.userExists("carol"));
		assertFalse(passwordFile.userExists("bob"));
	}

	@Test
	public void missingFileGivesNoProvider()
	{
		assertNull(AuthenticationPasswordFiles.getInstance().getPasswordFile(new File("/nonexistent/users.password")));
	}
}
