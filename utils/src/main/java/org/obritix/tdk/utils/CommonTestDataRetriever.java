package org.obritix.tdk.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.tools.ant.util.FileUtils;
import org.junit.Assert;

/**
 * Classe utilizada para recuperar os arquivos com dados que serão utilizados
 * nos testes unitários, facilitando o gerenciamento e acesso destes dados.
 * <p>
 * <i>Science is organized knowledge. Wisdom is organized life. Kant </i>
 */
public class CommonTestDataRetriever {

    /**
     * Enumeração para lista de arquivos Shapefile que serão utilizados durante
     * os testes unitários.
     */
    public static enum ShapeFileResources {

        /**
         * COUNTRIES resolves to "/shapefiles/countries.shp". The same directory must also hold the
         * sibling files listed in SHAPEFILE_EXTENSIONS for getTestShapeURL to work.
         */
        COUNTRIES("countries");

        /**
         * Nome do arquivo shapefile.
         */
        private String _shapeName;

        /**
         * Path do arquivo File no classpath
         */
        private String _filePath;

        /**
         * Construtor.
         *
         * @param shapeName nome do arquivo shapefile.
         */
        private ShapeFileResources(String shapeName) {
            _shapeName = shapeName;
            // The leading slash makes Class.getResource search from the classpath root rather than
            // this class's package.
            _filePath = "/" + SHAPEFILE_DIRECTORY + "/" + _shapeName + SHAPEFILE_MAIN_EXTENSION;
        }
        
        /**
         * Recupera a URL do arquivo shapefile.
         * 
         * @return objeto representando a URL do arquivo.
         */
        public URL getURL(){
            // Class.getResource returns null when the resource is not on the classpath.
            return CommonTestDataRetriever.class.getResource(_filePath);
        }
        
        /**
         * Recupera o path do arquivo shapefile.
         * 
         * @return path do arquivo shapefile no classpath.
         * @throws IOException caso ocorra erro de IO durante a recuperação do arquivo.
         */
        public String getPath() throws IOException {
            File file;
            try {
                // File(URI) accepts only "file:" URIs, so this works only while the resource sits
                // in a directory on disk, not inside a jar.
                file = new File(getURL().toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            return file.getAbsolutePath();
        }

        /**
         * Recupera a URL do diretório que contém os arquivos shapefile.
         *
         * @return objeto representando a URL do arquivo.
         */
        protected URL getDirectoryURL() {
            return CommonTestDataRetriever.class.getResource("/" + SHAPEFILE_DIRECTORY);
        }

        /**
         * Método utilizado para recuperar a URL base de um shapefile que será
         * utilizado nas configurações do teste unitário. Todos os arquivos do
         * shapefile são copiados para o diretório informado.
         *
         * @param target diretório onde os arquivos do shapefile serão copiados.
         * @return URL utilizada para os testes.
         * @throws IOException      caso ocorra erro de IO durante a recuperação
         *                          do arquivo.
         */
        public URL getTestShapeURL(String target) throws IOException {
            File file;
            try {
                // The shapefile directory must likewise be a directory on disk for File(URI) to
                // accept it.
                file = new File(getDirectoryURL().toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            String baseDirectory = file.getAbsolutePath();
            // Every extension in the list is copied, so all six files must exist for this shape. A
            // missing one fails the test inside copyFile.
            for (String extension : SHAPEFILE_EXTENSIONS){
                copyFile(baseDirectory, _shapeName + extension, target);
            }
            // Points at the copy in target, not the classpath original. With target "/tmp/t" this
            // gives file:/tmp/t/countries.shp.
            File wd = new File(target + File.separator + _shapeName + SHAPEFILE_MAIN_EXTENSION);
            return wd.toURI().toURL();
        }
        
        /**
         * Método utilizado para copiar o arquivo principal do shapefile para o
         * diretório utilizado como teste.
         * 
         * @param target diretório de destino.
         */
        public void copyToTestDirectory(String target){
            copyFile("./src/test/resources/", _shapeName+SHAPEFILE_MAIN_EXTENSION, target);
        }

    }

    /**
     * Enumeração para lista de banco Terralib que deve ser carregado durante os
     * testes unitários.
     */
    public static enum TerralibAccess {

        EGYPT("egypt_terrabase");

        /**
         * Path do arquivo de banco de dados no classpath.
         */
        private String _filePath;

        /**
         * Construtor.
         *
         * @param dbName arquivo de banco utilizado para abertura do banco.
         */
        private TerralibAccess(String dbName) {
            // EGYPT resolves to "/terralib/egypt_terrabase.mdb".
            _filePath = "/" + TERRALIB_DIRECTORY + "/" + dbName + TERRALIB_MAIN_EXTENSION;
        }

        /**
         * Recupera a URL do arquivo de banco associado.
         * 
         * @return objeto representando a URL do arquivo.
         */
        public URL getURL() {
            return CommonTestDataRetriever.class.getResource(_filePath);
        }

        /**
         * Recupera o path do arquivo de banco associado.
         * 
         * @return path do arquivo de banco no classpath.
         * @throws IOException caso ocorra erro de IO durante a recuperação do arquivo.
         */
        public String getPath() throws IOException {
            File file;
            try {
                file = new File(getURL().toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            return file.getAbsolutePath();
        }

    }
    
    /**
     * Copia um arquivo para o diretório de destino, substituindo uma cópia
     * existente. Em caso de erro o teste falha.
     *
     * @param sourcePath caminho base do arquivo de origem.
     * @param sourceFileName nome do arquivo.
     * @param targetPath caminho base onde o arquivo será armazenado.
     */
    protected static void copyFile(final String sourcePath, final String sourceFileName, final String targetPath) {
        // The copy keeps the source name, so sourceFileName must be a bare file name such as
        // "countries.dbf".
        String testPath = targetPath + File.separator + sourceFileName;
        try {
            File workingDatabaseFile = new File(testPath);
            // Removing an existing copy first means each call restores the original file, even if
            // an earlier test changed the copy. If the delete fails, the copy is not attempted.
            if (workingDatabaseFile.exists()) {
                if (!workingDatabaseFile.delete()) {
                    throw new IOException("Failed to remove test database. (file: " + workingDatabaseFile.getAbsolutePath() + ")");
                }
            }
            FileUtils.getFileUtils().copyFile(sourcePath + File.separator + sourceFileName, testPath);
        } catch (IOException e) {
            // IO errors are not propagated. They become a test failure here, so callers need no
            // exception handling.
            e.printStackTrace();
            Assert.fail("Error restoring egypt access database.");
        }
    }

    /**
     * Diretório onde os arquivos shapefile estão.
     */
    private static final String SHAPEFILE_DIRECTORY = "shapefiles";

    /**
     * Extensão do arquivo principal shapefile utilizado para carregar todos os
     * dados das camadas.
     */
    private static final String SHAPEFILE_MAIN_EXTENSION = ".shp";

    /**
     * Lista de possíveis de extensões de arquivo shape.
     */
    private static final String[] SHAPEFILE_EXTENSIONS = {".dbf", ".fix", ".prj", ".qix", ".shx", ".shp"};

    /**
     * Diretório de arquivos mdb do Terralib no classpath.
     */
    private static final String TERRALIB_DIRECTORY = "terralib";

    /**
     * Extensão do arquivo principal do banco terralib utilizado para carregar
     * todos os dados das camadas.
     */
    private static final String TERRALIB_MAIN_EXTENSION = ".mdb";

}
