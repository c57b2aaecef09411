package aca.libs;

import com.chilkatsoft.CkZip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

@SuppressWarnings("unused")
public final class FileSystem {

	static {
		ChilkatLoad.load();
	}
	
	/**
	 * Copies through the streams' channels and closes both channels, which also closes the
	 * streams; returns false only when an exception was caught, and true without copying when
	 * either stream is null.
	 */
	public static boolean copyFileStream(final FileInputStream flSourc, final FileOutputStream flDest) {
		
		boolean retorno = true;
        FileChannel source = null;
        FileChannel destination = null;
		
		try {
			
			if (flSourc != null && flDest != null) {
				
				source = flSourc.getChannel();
				destination = flDest.getChannel();
				
				if (source != null && destination != null) {
					
					long count = 0;
					// The size is read once; bytes appended to the source after this point are not
					// copied.
					final long size = source.size();
					
					while ((count += destination.transferFrom(source, count, size - count)) < size);
					
				}
				
			}
			
		} catch (final RuntimeException ex) { 
			retorno = false;
			Sys.addLog(ex); 
		} catch (final Exception e) { 
			retorno = false;
			Sys.addLog(e); 
		} finally {
			
	        // Each channel is closed in its own try so a failure closing the source still lets the
	        // destination be closed.
	        if (source != null)
				try {
					source.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
	        if (destination != null)
				try {
					destination.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			
		}
		
		return retorno;
		
	}
	
	/**
	 * Opening the output stream creates or truncates the destination before any byte is copied.
	 */
	public static boolean copyFile(final File sourceFile, final File destinFile) {
		
		boolean retorno = true;
		FileInputStream flSourc = null;
		FileOutputStream flDest = null;

		try {
			
			flSourc = new FileInputStream(sourceFile);
			flDest = new FileOutputStream(destinFile);
			
			retorno = copyFileStream(flSourc, flDest);
			
		} catch (final RuntimeException ex) { 
			retorno = false;
			Sys.addLog(ex); 
		} catch (final Exception e) { 
			retorno = false;
			Sys.addLog(e); 
		} finally {
			
			if (flSourc != null)
				try {
					flSourc.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			if (flDest != null)
				try {
					flDest.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			
		}

		return retorno;
	}

	public static boolean copyFile(final String src, final String dest) {
		final File sourceFile = new File(src);
		final File destinFile = new File(dest);
		return copyFile(sourceFile, destinFile);
	}

	public static boolean moveFile(final String strSrc, final String strDest) {
		try {
			// The source is deleted only after the copy reports success, so a failed copy leaves
			// the original in place.
			return (copyFile(strSrc, strDest) && deleteFile(strSrc));
		} catch (final Exception e) {
			Sys.addLog(e);
			return false;
		}
	}

	/**
	 * Copies or moves, when the last flag is true, every file matching the pattern, stopping at
	 * the first failure; files already handled are not rolled back.
	 */
	private static boolean copyOrMoveFiles(String strSrc, String strDest, final String strEx, final boolean bOp) {
		try {
			
			final File[] files = new File(strSrc).listFiles(new Util.FileFilter(strEx));

			String strFirst = String.valueOf(strSrc.getBytes()[strSrc.length() - 1]);
			strSrc = strSrc + ((!strFirst.equals("/") && !strFirst.equals("\\")) ? "/" : "");

			strFirst = String.valueOf(strDest.getBytes()[strDest.length() - 1]);
			strDest = strDest + ((!strFirst.equals("/") && !strFirst.equals("\\")) ? "/" : "");

			for (final File file : files) {

				final String src = strSrc + file.getName();
				final String dest = strDest + file.getName();

				// Each file is handled through its own full path, rebuilt from the folder path
				// plus the listed name.
				final boolean ok = bOp == true ? moveFile(src, dest) : copyFile(src, dest);
				
				if (!ok) return false;

			}

			return true;

		} catch (final Exception e) {
			Sys.addLog(e);
			return false;
		}

	}

	public static boolean copyFiles(final String strSrc, final String strDest, final String strEx) {
		return copyOrMoveFiles(strSrc, strDest, strEx, false);
	}

	public static boolean moveFiles(final String strSrc, final String strDest, final String strEx) {
		return copyOrMoveFiles(strSrc, strDest, strEx, true);
	}

	public static boolean copyAllFiles(final String strSrc, final String strDest) {
		// This pattern matches only names containing a dot, so files without an extension are
		// skipped.
		return copyFiles(strSrc, strDest, ".*\\..*");
	}

	public static boolean moveAllFiles(final String strSrc, final String strDest) {
		return moveFiles(strSrc, strDest, ".*\\..*");
	}

	public static boolean deleteFile(final String strFile) {
		return deleteFile(strFile, false);
	}

	public static boolean deleteFile(final File file) {
		return deleteFile(file, false);
	}

	public static boolean deleteFile(final String strFile, final boolean force) {
		final File file = new File(strFile);
		return deleteFile(file, force);
	}

	private static boolean deleteFile(final File file, final boolean force) {
		try {
			
			if (file != null) {
				
				// With force, files matching the dotted-name pattern are removed first so the
				// directory itself can then be deleted.
				if (file.isDirectory() && force) deleteFiles(file.getAbsolutePath(), ".*\\..*");
				
				// When immediate deletion fails the file is scheduled for removal at JVM exit, and
				// the method still returns true.
				if (!file.delete()) file.deleteOnExit();
			}

			return true;

		} catch (final Exception e) {
			Sys.addLog(e);
			return false;
		}
	}

	public static boolean deleteFiles(final String strFrom, final String strEx) {
		try {

			// A null or empty folder, or one that cannot be listed, counts as nothing to delete
			// and returns true.
			if (strFrom != null && !strFrom.equals("")) {

				/* Pegar os arquivos da pastas selecionada. */
				final File[] files = new File(strFrom).listFiles(new Util.FileFilter(strEx));

				if (files != null) {

					String src = strFrom;

					/* Verificar o final da pasta. */
					final String strFirst = String.valueOf(src.getBytes()[src.length() - 1]);

					/* Add / no final do caminho. */
					src = src + ((!strFirst.equals("/") && !strFirst.equals("\\")) ? "/" : "");

					/* Percorrer todos os arquivos da pasta. */
					for (int i = 0; i < files.length; i++) {

						/* Caminho do arquivo. */
						final String strFile = src + files[i].getName();

						// The first file that cannot be deleted ends the loop with false; earlier
						// deletions stay done.
						if (!deleteFile(strFile)) return false;
					}

					return true;

				} else
					return true;

			} else
				return true;

		} catch (final Exception e) {
			Sys.addLog(e);
			return false;
		}
	}

	public static boolean deleteAllFiles(final String strFrom) {
		return deleteFiles(strFrom, ".*\\..*");
	}

	public static boolean unzipFiles(final String strZipFile, final String strOutputDir) throws IOException {
		return unzipFiles(strZipFile, strOutputDir, false);
	}

	/**
	 * unzipFiles : Método utilizado para descompactar um arquivo zipado contendo
	 * vários arquivos para um diretório de saída.
	 * 
	 * @param strZipFile   Nome do arquivo zipado.
	 * @param strOutputDir Diretório de saída dos arquivos descompactados.
	 * @param bRecursively Quando true, irá gerar todos os arquivos (sem
	 *                     sub-diretórios) no diretório especificado. Ex: De: C:
	 *                     Para: C:\outdir1\out.
	 * @throws IOException
	 */
	public static boolean unzipFiles(final String strZipFile, final String strOutputDir, final boolean bRecursively)
			throws IOException {

		// Kept outside the try so the finally block can close the archive on every path.
		ZipFile zipFile = null;

		try {

			/* Iniciar tamanho do Buffer. */
			final byte[] bucket = new byte[8192];

			/* Iniciar arquivo de entrada. */
			final File fileZip = new File(strZipFile);

			/* Iniciar na classe de gerenciamento Zip. */
			zipFile = new ZipFile(fileZip);

			/* Se for diferente do retorno, arquivo valido. */
			if (zipFile != null) {

				/* Pegar enumeração com os arquivos zipados. */
				for (final Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {

					/* Pegar Zip Entry atual. */
					final ZipEntry zipEntry = (ZipEntry) e.nextElement();

					/* Testar se a pasta + arquivos deve ser executado recursivamente. */
					if (bRecursively && zipEntry.isDirectory()) continue;

					/* Usado japara informar o caminho do arquivo a ser gerado na desompactação. */
					File fileOut = new File(strOutputDir, zipEntry.getName());

					/* Quando flag true, cria o nome do arquivo em outro caminho. */
					if (bRecursively) fileOut = new File(strOutputDir, fileOut.getName());

					/* Fluxo de captura dos dados */
					BufferedInputStream inputStream = null;
					// Each entry gets its own streams, closed in the inner finally so one bad
					// entry does not stop the rest.
					BufferedOutputStream outputStream = null;

					try {

						/* Ignorar entradas que apontam para fora do diretório de saída. */
						final String outDir = new File(strOutputDir, "").getCanonicalPath();
						// The canonical path of an existing root directory may already end in a
						// separator, so one is appended only when missing.
						final String outPrefix = outDir.endsWith(File.separator) ? outDir : outDir + File.separator;
						// An entry whose name contains ".." segments or is absolute can resolve
						// outside the output directory; comparing canonical paths against the
						// directory plus a trailing separator keeps every written file inside it,
						// and the separator stops "/out" from also matching "/out2".
						if (!fileOut.getCanonicalPath().startsWith(outPrefix)) {
							Sys.addLog(new Exception("Entrada fora do diretorio de saida: " + zipEntry.getName()));
							continue;
						}

						// Mantendo a estrutura, a entrada de pasta vira pasta, não arquivo vazio.
						if (zipEntry.isDirectory()) { fileOut.mkdirs(); continue; }

						inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));

						// When the flag is false, the entry's parent folders are created first.
						fileOut.getParentFile().mkdirs();
						outputStream = new BufferedOutputStream(new FileOutputStream(fileOut));

						int bytesRead = 0;
						/* Gravar no disco refererente ao tamanho que é atual pego do zip. */
						while (bytesRead != -1) {
							// read returns -1 at the end of the entry; zero-length reads write
							// nothing.
							bytesRead = inputStream.read(bucket);
							if (bytesRead > 0) {
								outputStream.write(bucket, 0, bytesRead);
							}
						}

					} catch (final RuntimeException ex) {
						Sys.addLog(ex);
					} catch (final Exception e1) {
						Sys.addLog(e1);
					} finally {

						if (inputStream != null)
							inputStream.close();

						if (outputStream != null) {
							outputStream.flush();
							outputStream.close();
						}

					}

				}

				// After closing here, the outer finally calls close again, which is a no-op on a
				// closed ZipFile.
				zipFile.close();

			}

			// True is returned even if some entries failed or were skipped, since their errors are
			// only logged.
			return true;

		} catch (final RuntimeException ex) {
			Sys.addLog(ex);
		} catch (final Exception e) {
			Sys.addLog(e);
		} finally {
			if (zipFile != null)
				zipFile.close();
		}

		return false;

	}

	/**
	 * zipFiles : Método utilizado para compactar arquivos em um arquivo zipado.
	 * 
	 * @param strInputDir Diretório de Busca dos arquivos para compactação.
	 * @param strZipFile  Nome do arquivo da saída compactada.
	 * @param strMask     Máscara para seleção dos arquivos à serem adicionados ao
	 *                    compactado.
	 * @return true se conseguiu realizar a operação com sucesso, false se houve
	 *         qualquer erro na operação!
	 */
	public static boolean zipFiles(final String strInputDir, final String strZipFile, final String strMask) {
		return zipFiles(strInputDir, strZipFile, strMask, false);
	}

	public static boolean zipFiles(final String strInputDir, final String strZipFile) {
		return zipFiles(strInputDir, strZipFile, ".*\\..*", false);
	}

	public static boolean zipFiles(final String strInputDir, final String strZipFile, final boolean moveFiles) {
		return zipFiles(strInputDir, strZipFile, ".*\\..*", moveFiles);
	}

	public static boolean zipFiles(final String strInputDir, final String strZipFile, final String strMask, final boolean moveFiles) {
		try {

			final File[] files = new File(strInputDir)
					.listFiles(new Util.FileFilter((strMask == null || strMask.length() == 0) ? (".*\\..*") : strMask));

			if (files != null) {

				final FileOutputStream fos = new FileOutputStream(strZipFile);

				if (fos != null) {

					final ZipOutputStream zos = new ZipOutputStream(fos);

					if (zos != null) {

						try {

							final byte[] bucket = new byte[8192];

							for (final File file : files) {

								FileInputStream fis = null;
								ZipEntry ze = null;
								boolean bexcludeFile = false;

								try {

									fis = new FileInputStream(file);
									ze = new ZipEntry(file.getName());

									if (ze != null && fis != null) {

										zos.putNextEntry(ze);

										boolean sucess = true;

										try {

											int bytesRead = 0;

											while (bytesRead != -1) {
												bytesRead = fis.read(bucket);
												if (bytesRead > 0) zos.write(bucket, 0, bytesRead);
											}

										} catch (final Exception e) {
											Sys.addLog(e);
											sucess = false;
										}

										// A source file is removed only when moving and its
										// content was fully written into the archive; an empty
										// file counts as written.
										bexcludeFile = (sucess || file.length() == 0) && moveFiles;

									}

								} catch (final Exception e) {
									Sys.addLog(e);
								} finally {

									if (fis != null) fis.close();

								}

								// The file is deleted only after its input stream is closed in the
								// finally above.
								if (bexcludeFile && !file.delete()) file.deleteOnExit();

							}

							// Errors while adding entries are logged and still give true; false
							// comes only from failures before the archive is opened.
							return true;

						} catch (final RuntimeException ex) {
							Sys.addLog(ex);
							return true;
						} catch (final Exception e1) {
							Sys.addLog(e1);
							return true;
						} finally {

							// Closing the zip stream finishes the central directory; the file
							// stream close that follows has nothing left to flush.
							if (zos != null) zos.close();
							if (fos != null) fos.close();

						}

					}

				}

			}

			// The input folder does not exist or cannot be listed.
			return false;

		} catch (final RuntimeException ex) {

			Sys.addLog(ex);

		} catch (final Exception ex) {

			Sys.addLog(ex);

		}

		return false;

	}
	
	/**
	 * @param inFile : Arquivo de origem a ser adicionado.
	 * @param outFile : Caminho do arquivo de saida.
	 * @return : Verdadeiro se foi possível compactar o projeto, senão falso.
	 * */
	public static boolean zipFile(final String inFile, final String outFile) {
		return zipWithChilkat(inFile, outFile, false);
	}
	
	/**
	 * @param inDirectory : Arquivo de origem a ser adicionado.
	 * @param outFile : Caminho do arquivo de saida.
	 * @param includeSubDir : Informa se sub-diretórios devem ser adicionados.
	 * @return : Verdadeiro se foi possível compactar os arquivos, senão falso.
	 * */
	public static boolean zipDirectory(final String inDirectory, final String outFile, final boolean includeSubDir) {
		return zipWithChilkat(inDirectory, outFile, includeSubDir);
	}
	
	/**
	 * @param inFile : Arquivo de origem a ser adicionado.
	 * @param outFile : Caminho do arquivo de saida.
	 * @param includeSubDir : Informa se sub-diretórios devem ser adicionados.
	 * @return : Verdadeiro se foi possível compactar os arquivos, senão falso.
	 * */
	private static boolean zipWithChilkat(final String inFile, final String outFile, final boolean includeSubDir) {
		
		//Diretório/Arquivo de origem.
		final File inputFile = new File(inFile);
		
		if (!inputFile.exists()) {
			Sys.addLog(new Exception("O arquivo/ou diretorio de origem não existe!"));
			return false;
		}
		
		final CkZip zip = new CkZip();
	    
	    // The component must be unlocked before any archive can be built; failure is logged and
	    // gives false.
	    if (zip.UnlockComponent("CHILKAT_UNLOCK_CODE")) {
	    	
	        if (zip.NewZip(outFile)) {
	        	
	        	boolean result = false;
	        	
	        	if (inputFile.isDirectory()) {
	        		
	        		//Pegar todos os arquivos dentro do diretório.
	        		Collection<File> files = FileUtils.listFiles(inputFile, TrueFileFilter.INSTANCE, includeSubDir ? TrueFileFilter.INSTANCE : null);
	        		
	        		//Adicionar os arquivos ao arquivo de saída.
	        		for (File file : files)
	        			result = zip.AppendOneFileOrDir(file.getAbsolutePath(), false) || result;
	        		
	        	}
	        	else result = zip.AppendOneFileOrDir(inFile, false);
	        	
	        	// Nothing is written when no file was appended; the library's last error text is
	        	// logged instead.
	        	if (result) return zip.WriteZipAndClose();
	    		else Sys.addLog(zip.lastErrorText());
	        }
	        else Sys.addLog(zip.lastErrorText());
	    }
	    else Sys.addLog(new Exception("Componente não pode ser Inicializado!"));
	    
		return false;
	}
	
	public static boolean createDirRecursivety(final String path){
		
		try {
			
			File f = new File(path);
			if (f != null){
				// mkdirs returns false when the directory already exists, so an existing directory
				// is also reported as success.
				boolean ok = f.mkdirs() || f.isDirectory();
				return ok;
			}
		}
		catch (Exception ex){
			Sys.addLog(ex);
		}
		
		return false;
	}
	
	public static File[] listFiles(final String dir){
		return listFiles(dir, ".*\\..*");
	}
	
	public static File[] listFiles(final String dir, final String ex){
		// Returns null when the path is not a readable directory.
		File[] f = new File(dir).listFiles(new Util.FileFilter(ex));
		return f;
	}
	
	public static String getName(final String path){
		File f = new File(path);
		return f.getName();
	}
	
	public static String getPath(final String path){
		File f = new File(path);
		// Returns null when the path has no parent component.
		return f.getParent();
	}
	
	public static void deleteDirRecursive(final String dir){
		deleteDirRecursive(new File(dir), false);
	}
	
	public static void deleteDirRecursive(File fileOrDirectory, boolean isDeletePrincDirectory) {

		if (fileOrDirectory != null){
			
			if (fileOrDirectory.isDirectory()){
				
	            // Children are removed before their directory, since a non-empty directory cannot
	            // be deleted.
	            for (File child : fileOrDirectory.listFiles())
	            	deleteDirRecursive(child, isDeletePrincDirectory);
	            
	            // With the flag false the contents are emptied but every directory, including
	            // nested ones, is kept.
	            if (isDeletePrincDirectory && fileOrDirectory.exists() && !fileOrDirectory.delete())
					fileOrDirectory.deleteOnExit();
	            
			}
			else if (fileOrDirectory.exists() && !fileOrDirectory.delete()) fileOrDirectory.deleteOnExit();
		}
	}
	
}
