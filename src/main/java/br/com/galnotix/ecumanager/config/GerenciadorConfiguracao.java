/*
 * Keeps the application's files on disk: a hidden config folder under the user's home holds the
 * recent-files XML, the last-opened-folder text files, the language file and other config paths,
 * while a visible work folder under home holds maps, logs, PowerGRIP files and backups. The single
 * instance, built lazily by getCurrentInstance, prepares these folders when it is constructed,
 * moves loose map files into the maps folder and writes bundled sample log and map files. Every
 * write of the recent-files list goes through gravarArquivo, which caps it at 30 entries. The
 * first getLista call on an instance also converts an older Java-serialized list into the XML
 * file. Path getters either only build a File or also create the folder when it is missing.
 */
package br.com.galnotix.ecumanager.config;

import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.mapa.GravadorMapaFormato;
import br.com.galnotix.ecumanager.mapa.MapaFormato;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public class GerenciadorConfiguracao {

    /**
     * Name of the hidden folder under user.home that holds config files; the manuais last-location
     * file is the one case where this name is placed under the work folder instead.
     */
    private static final String PASTA_CONFIG = ".pandooecumanager";
    private static final String PASTA_CONFIG_UPDATE = "update";
    private static final String PASTA_CONFIG_FIRMWARE = "firmware";
    private static final String PASTA_CONFIG_IMAGENS = "imagens";
    private static final String PASTA_CONFIG_MANUAIS = "manuais";
    private static final String PASTA_CONFIG_TMP = "tmp";
    /**
     * Visible folder under user.home that holds the Mapas, PowerGRIP, Backup, Logs and
     * last-transfer subfolders.
     */
    private static final String PASTA_WORK = "Galnotix Ecu Manager";
    private static final String PASTA_MAPAS = "Mapas";
    private static final String PASTA_POWERGRIP = "PowerGRIP";
    private static final String PASTA_MAPAS_BACKUP = "Backup";
    private static final String PASTA_LOGS = "Logs";
    private static final String PASTA_MAPAS_ULTIMATRANFERENCIA = "Ultimo mapa transferido";
    /**
     * Older recent-files store, a Java-serialized list; after migration it is renamed with a .old
     * suffix so it is not read again.
     */
    private static final String ARQUIVO_RECENTES_ANTIGO = "arquivos_recentes.dat";
    private static final String ARQUIVO_RECENTES = "arquivos_recentes.xml";
    private static final String ARQUIVO_CONFIG_DATALOGGER = "datalogger_config_global.xml";
    private static final String ARQUIVO_CONFIG_IMAGENS = "imagens_config.xml";
    private static final String ARQUIVO_CONFIG_MONITORAMENTO = "monitoramento_config.xml";
    private static final String ARQUIVO_CONFIG_MAPA3D = "mapa3d_config.xml";
    private static final String ARQUIVO_CONFIG_DADOS_EMAIL = "enviar_por_email_config.xml";
    private static final String ARQUIVO_CONFIG_MANUAIS = "manuais_config.xml";
    private static final String ARQUIVO_CONFIG_IDIOMA = "idioma_config.dat";
    private static final String ARQUIVO_ULTIMO_LOCAL = "ultimo_local.dat";
    private static final String ARQUIVO_ULTIMO_LOCAL_POWERGRIP = "ultimo_local_powergrip.dat";
    private static final String ARQUIVO_ULTIMO_LOCAL_LOGS = "ultimo_local_logs.dat";
    private static final String ARQUIVO_ULTIMO_LOCAL_IMGS = "ultimo_local_imgs.dat";
    private static final String ARQUIVO_ULTIMO_LOCAL_MANUAIS = "ultimo_local_manuais.dat";
    /**
     * Singleton
     */
    private static GerenciadorConfiguracao instance;

    /**
     * Set only after the old recent-files migration returns without error, so if the migration
     * throws it stays false and the next getLista call retries it.
     */
    private boolean executouMigracaoArquivosRecentes = false;

    /**
     * Singleton
     */
    private GerenciadorConfiguracao() {
        try {
            // Folder setup and sample files run first, since they read and write the recent list
            // and need the folders to exist.
            executarMigracaoMapasParaPastaMapasECriarArquivosIniciais();

            // Each construction writes empty strings to these three last-location files, so until
            // a setter runs again the matching getters fall back to the maps, PowerGRIP and logs
            // folders.
            setUltimoLocalAberto("");
            setUltimoLocalPowerGripAberto("");
            setUltimoLocalLogAberto("");
        } catch (Exception e) {
            // Any failure during setup is only logged, so the instance is still created and
            // returned even if folders or sample files are missing.
            TrataErro.gravarLog(e);
        }
    }

    public static GerenciadorConfiguracao getCurrentInstance() {
        // Lazy creation with no locking; the first call runs the whole setup in the constructor.
        if (instance == null) {
            instance = new GerenciadorConfiguracao();
        }
        return instance;
    }

    /**
     * Entries are keyed by endereco: an existing entry with the same path is dropped and the new
     * one appended at the end, so the end of the list holds the most recent item. Example: with
     * [A, B, C], inserting B gives [A, C, B]. Saving may then drop the oldest entries from the
     * front to stay at 30.
     */
    public void inserirArquivoRecente(ArquivoRecenteItem item) throws IOException {
        List<ArquivoRecenteItem> lista = getLista(false);

        ArquivoRecenteItem itemRemover = null;
        for (ArquivoRecenteItem arq : lista) {
            if (arq.getEndereco().equals(item.getEndereco())) {
                itemRemover = arq;
                break;
            }
        }
        if (itemRemover != null) {
            lista.remove(itemRemover);
        }
        lista.add(item);

        gravarArquivo(lista);
    }

    /**
     * Removes only the first entry whose endereco matches; the item's other fields are ignored.
     * The list is rewritten even when nothing matched.
     */
    public void removerArquivoRecente(ArquivoRecenteItem item) throws IOException {
        List<ArquivoRecenteItem> lista = getLista(false);

        ArquivoRecenteItem itemRemover = null;
        for (ArquivoRecenteItem arq : lista) {
            if (arq.getEndereco().equals(item.getEndereco())) {
                itemRemover = arq;
                break;
            }
        }
        if (itemRemover != null) {
            lista.remove(itemRemover);
        }

        gravarArquivo(lista);
    }

    /**
     * Reads the XML on each call and returns an empty list when the file is missing or unreadable.
     * Passing true leaves out entries whose path no longer exists on disk, without rewriting the
     * file.
     */
    public List<ArquivoRecenteItem> getLista(boolean exibirSomenteExistentes) throws IOException {
        /**
         * Executar migracao do arquivo recente antigo
         */
        if (!executouMigracaoArquivosRecentes) {
            executarMigracaoArquivosRecentesAntigo();
            executouMigracaoArquivosRecentes = true;
        }

        /**
         * XML
         */
        List<ArquivoRecenteItem> lista = new ArrayList<>();

        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        File arq = new File(dirEndereco, ARQUIVO_RECENTES);
        if (arq.exists()) {
            XStream xStream = new XStream();
            configurarXmlProvider(xStream);

            // Read as Cp1252, the same encoding gravarArquivo writes with; changing only one side
            // would break reading of saved files.
            try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arq), Charset.forName("Cp1252")));) {
                ArquivosRecentes arquivosRecentes = (ArquivosRecentes) xStream.fromXML(reader);
                lista = arquivosRecentes.getLista();
            } catch (Exception ex) {
                // On a parse failure the error goes through TrataErro and the list stays empty, so
                // a later insert or remove rewrites the file holding only the entries present
                // then.
                TrataErro.tratar(null, "Lista de arquivos recentes está corrompida", ex);
            }
        }

        /**
         * Preencher o tipo para que os arquivos mais antigos sejam mapa (Esse
         * disparo ira preencher corretamente todos os arquivos mais antigos que
         * nao possuiam tipo)
         */
        lista.forEach((arqRec) -> {
            // Only the in-memory list changes here; the file keeps the old value until the next
            // save.
            if (arqRec.getTipo() == null || arqRec.getTipo().equals("")) {
                arqRec.setTipo("M");
            }
        });

        if (exibirSomenteExistentes) {
            // Existence is checked per entry against the file system, and removal then uses the
            // list's equals-based remove.
            List<ArquivoRecenteItem> itensRemover = lista.stream().filter(item -> {
                return !new File(item.getEndereco()).exists();
            }).collect(Collectors.toList());
            for (ArquivoRecenteItem item : itensRemover) {
                lista.remove(item);
            }
        }

        return lista;
    }

    /**
     * Reads the old Java-serialized list and writes it through gravarArquivo, then renames the old
     * file so it is not found again. If deserialization fails, the stack trace is printed and an
     * empty list is written, replacing any existing XML.
     */
    private void executarMigracaoArquivosRecentesAntigo() throws IOException {
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        File arqOld = new File(dirEndereco, ARQUIVO_RECENTES_ANTIGO);

        if (arqOld.exists()) {
            List<ArquivoRecenteItem> lista = new ArrayList<>();

            try (ObjectInput input = new ObjectInputStream(new FileInputStream(arqOld))) {
                lista = (List<ArquivoRecenteItem>) input.readObject();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            gravarArquivo(lista);

            //Renomear o arquivo antigo (Poderia excluir tbm)
            File arqOldRen = new File(dirEndereco, ARQUIVO_RECENTES_ANTIGO + ".old");
            // A leftover .old file is deleted first so the rename has a free target; a failed
            // delete or rename throws, leaving the old file in place for the next attempt.
            if (arqOldRen.exists()) {
                if (!arqOldRen.delete()) {
                    throw new IOException("Erro ao excluir o arquivo antigo " + arqOldRen.getAbsolutePath());
                }
            }
            if (!arqOld.renameTo(arqOldRen)) {
                throw new IOException("Erro ao renomenar o arquivo antigo " + arqOld.getAbsolutePath());
            }
        }
    }

    /**
     * Called only from the constructor. getLocalBackup is called for its side effect of creating
     * the Backup folder. The map move runs only while the Mapas folder does not exist yet, so it
     * happens once per work folder.
     */
    private void executarMigracaoMapasParaPastaMapasECriarArquivosIniciais() throws Exception {
        File dirWork = getLocalWork();
        File dirMapas = getLocalMapas();
        File dirPowerGrip = getLocalPowerGrip();
        File dirLogs = getLocalLog();
        getLocalBackup();

        boolean pastaMapasJaExiste = dirMapas.exists();
        if (!pastaMapasJaExiste) {
            if (!dirMapas.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirMapas.getAbsolutePath());
            }
            // Only files directly in the work folder whose name ends in .mpandoo, in any letter
            // case, are moved; listFiles returns null when the work folder is absent, which skips
            // the loop.
            File[] arquivosNoWork = dirWork.listFiles((dir, name) -> name.toLowerCase().endsWith(".mpandoo"));
            if (arquivosNoWork != null) {
                for (File arqMapa : arquivosNoWork) {
                    File destino = new File(dirMapas, arqMapa.getName());
                    Files.move(arqMapa.toPath(), destino.toPath());
                }
            }

            List<ArquivoRecenteItem> listaArquivosRecentes = getLista(false);
            for (ArquivoRecenteItem recente : listaArquivosRecentes) {
                // A failure on one entry is printed and skipped, so the rest of the list is still
                // checked and saved.
                try {
                    File arq = new File(recente.getEndereco());
                    if (arq.exists()) {
                        if (arq.getParentFile().getAbsolutePath().equals(dirWork.getAbsolutePath())) {
                            recente.setEndereco(new File(dirMapas, arq.getName()).getAbsolutePath());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            gravarArquivo(listaArquivosRecentes);
        }
        if (!dirPowerGrip.exists()) {
            if (!dirPowerGrip.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirPowerGrip.getAbsolutePath());
            }
        }
        if (!dirLogs.exists()) {
            if (!dirLogs.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirLogs.getAbsolutePath());
            }
        }
        // Logs are created before the map, and each one inserts into the recent list, so on a
        // first run the sample map ends up as the most recent entry.
        criarArquivoLogInicial();
        criarArquivoMapaInicial();
    }

    /**
     * Keeps at most 30 entries by dropping from the front, where the oldest sit. Example: 33
     * entries gives sobra 3, so indices 0, 1 and 2 are removed and 30 remain. The list passed in
     * is changed in place, then wrapped in ArquivosRecentes and written as Cp1252 XML, replacing
     * the previous file.
     */
    private void gravarArquivo(List<ArquivoRecenteItem> lista) throws IOException {
        int qtdItens = lista.size();
        int sobra = (qtdItens - 30);
        if (sobra > 0) {
            List<ArquivoRecenteItem> remover = new ArrayList<>();
            for (int i = 0; i < sobra; i++) {
                remover.add(lista.get(i));
            }
            lista.removeAll(remover);
        }

        // Cuts any entries past index 29 if the list is still longer than 30.
        if (lista.size() > 30) {
            lista.subList(30, lista.size()).clear();
        }

        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }

        ArquivosRecentes arquivosRecentes = new ArquivosRecentes();
        arquivosRecentes.setLista(lista);

        XStream xStream = new XStream();
        configurarXmlProvider(xStream);

        File arq = new File(dirEndereco, ARQUIVO_RECENTES);
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(arq), Charset.forName("Cp1252")))) {
            xStream.toXML(arquivosRecentes, writer);
        }
    }

    /**
     * Reading and writing share this setup, so the aliases and the date format fix the stored XML
     * layout; changing an alias or the date pattern makes existing files stop parsing. Default
     * security plus allowTypes limits deserialization to the two listed classes.
     */
    private void configurarXmlProvider(XStream xStream) {
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypes(new Class[]{ArquivosRecentes.class, ArquivoRecenteItem.class});
        xStream.alias("arquivosRecentes", ArquivosRecentes.class);
        xStream.alias("item", ArquivoRecenteItem.class);

        //Customizar conversor padrao de datas para utilizar o dd-MM-yyyy
        xStream.registerConverter(new DateConverter("dd-MM-yyyy HH:mm:ss", new String[]{}));
    }

    /**
     * Rewrites the sample map file from the bundled resource on every run, but adds it to the
     * recent list only when the file did not exist before.
     */
    private void criarArquivoMapaInicial() throws Exception {
        File dirEndereco = getLocalMapas();
        File arquivo = new File(dirEndereco, "Exemplo Mapa BOXINJECT.mpandoo");
        boolean arquivoJaExiste = arquivo.exists();

        // Buffer fixed at 2048 bytes; a single read fills up to that many, and any bytes not read
        // stay zero.
        byte mapa[] = new byte[2048];
        try (InputStream input = getClass().getResourceAsStream("/mapa_exemplo.bin");) {
            input.read(mapa);
        }

        MapaFormato mapaFormato = new MapaFormato();
        mapaFormato.setMapa(mapa);
        mapaFormato.setNomeMapa("Mapa Exemplo");
        mapaFormato.setNomeModulo("ECU Galnotix");
        // Origin serial is set to four 0xFF bytes.
        mapaFormato.setNumSerieOrigem(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});

        GravadorMapaFormato.gravarMapa(mapaFormato, arquivo);

        /**
         * Setar arquivo de mapa inicial nos arquivos recentes
         */
        if (!arquivoJaExiste) {
            inserirArquivoRecente(new ArquivoRecenteItem("Mapa BOXINJECT", new Date(), arquivo.getAbsolutePath()));
        }
    }

    /**
     * Each sample is written only if missing; the order of these calls sets the order in the
     * recent list, with #1 of each kind inserted after #2 so it sits nearer the end.
     */
    private void criarArquivoLogInicial() throws Exception {
        File dirEndereco = getLocalLog();

        gerarLogExemplo(new File(dirEndereco, "Exemplo Log ASPIRADO #2.lpandoo"), "/log_aspirado_2.bin.zip");
        gerarLogExemplo(new File(dirEndereco, "Exemplo Log ASPIRADO #1.lpandoo"), "/log_aspirado_1.bin.zip");
        gerarLogExemplo(new File(dirEndereco, "Exemplo Log TURBO #2.lpandoo"), "/log_turbo_2.bin.zip");
        gerarLogExemplo(new File(dirEndereco, "Exemplo Log TURBO #1.lpandoo"), "/log_turbo_1.bin.zip");
        gerarLogExemplo(new File(dirEndereco, "Exemplo Log Individual #1.lpandoo"), "/log_individual_1.bin.zip");
    }

    /**
     * Copies the first entry of the bundled zip into the target file. The recent entry gets the
     * file name without its extension, e.g. Exemplo Log TURBO #1.lpandoo becomes Exemplo Log TURBO
     * #1, and type L.
     */
    private void gerarLogExemplo(File arquivo, String resourceName) throws Exception {
        if (!arquivo.exists()) {
            try (ZipInputStream in = new ZipInputStream(this.getClass().getResourceAsStream(resourceName))) {
                in.getNextEntry();
                Files.copy(in, arquivo.toPath());
            }

            /**
             * Setar arquivo de log inicial nos arquivos recentes
             */
            inserirArquivoRecente(new ArquivoRecenteItem(FilenameUtils.removeExtension(arquivo.getName()), new Date(), arquivo.getAbsolutePath(), "L"));
        }
    }

    /**
     * Returns the first line of the stored file; an empty file makes readLine return null. A null,
     * empty or no-longer-existing path falls back to the Logs folder path, which is returned even
     * if that folder does not exist.
     */
    public String getUltimoLocalLogAberto() throws IOException {
        String ultimoLocal = "";
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_LOGS);
        if (arq.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(arq))) {
                ultimoLocal = reader.readLine();
            }
        }
        if (ultimoLocal == null || ultimoLocal.equals("")
                || !new File(ultimoLocal).exists()) {
            ultimoLocal = getLocalLog().getAbsolutePath();
        }
        return ultimoLocal;
    }

    /**
     * Creates the config folder when needed and replaces the file's content with the given path,
     * without a line break.
     */
    public void setUltimoLocalLogAberto(String ultimoLocal) throws IOException {
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_LOGS);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(arq))) {
            writer.write(ultimoLocal);
        }
    }

    /**
     * Same lookup as for logs, using its own file and falling back to the PowerGRIP folder.
     */
    public String getUltimoLocalPowerGripAberto() throws IOException {
        String ultimoLocal = "";
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_POWERGRIP);
        if (arq.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(arq))) {
                ultimoLocal = reader.readLine();
            }
        }
        if (ultimoLocal == null || ultimoLocal.equals("")
                || !new File(ultimoLocal).exists()) {
            ultimoLocal = getLocalPowerGrip().getAbsolutePath();
        }
        return ultimoLocal;
    }

    /**
     * Overwrites the PowerGRIP last-location file with the given path.
     */
    public void setUltimoLocalPowerGripAberto(String ultimoLocal) throws IOException {
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_POWERGRIP);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(arq))) {
            writer.write(ultimoLocal);
        }
    }

    /**
     * Last folder used for maps; falls back to the Mapas folder when nothing usable is stored.
     */
    public String getUltimoLocalAberto() throws IOException {
        String ultimoLocal = "";
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL);
        if (arq.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(arq))) {
                ultimoLocal = reader.readLine();
            }
        }
        if (ultimoLocal == null || ultimoLocal.equals("")
                || !new File(ultimoLocal).exists()) {
            ultimoLocal = getLocalMapas().getAbsolutePath();
        }
        return ultimoLocal;
    }

    /**
     * Overwrites the maps last-location file; the constructor calls it with an empty string.
     */
    public void setUltimoLocalAberto(String ultimoLocal) throws IOException {
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(arq))) {
            writer.write(ultimoLocal);
        }
    }

    /**
     * Unlike the folder getters above there is no default: a missing, empty or non-existent path
     * yields null, which callers must handle.
     */
    public String getUltimoLocalImagens() throws IOException {
        String ultimoLocal = "";
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_IMGS);
        if (arq.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(arq))) {
                ultimoLocal = reader.readLine();
            }
        }
        if (ultimoLocal == null || ultimoLocal.equals("")
                || !new File(ultimoLocal).exists()) {
            ultimoLocal = null;
        }
        return ultimoLocal;
    }

    /**
     * Writes the images last-location path into the config folder under home.
     */
    public void setUltimoLocalImagens(String ultimoLocal) throws IOException {
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_IMGS);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(arq))) {
            writer.write(ultimoLocal);
        }
    }

    /**
     * Reads from the config folder name placed under the work folder, not under getLocalConfig;
     * like the images getter it returns null when nothing usable is stored.
     */
    public String getUltimoLocalManuais() throws IOException {
        String ultimoLocal = "";
        File dirHomeUser = getLocalWork();
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_MANUAIS);
        if (arq.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(arq))) {
                ultimoLocal = reader.readLine();
            }
        }
        if (ultimoLocal == null || ultimoLocal.equals("")
                || !new File(ultimoLocal).exists()) {
            ultimoLocal = null;
        }
        return ultimoLocal;
    }

    /**
     * Must use the same folder as getUltimoLocalManuais, under the work folder, or the stored
     * value would not be found.
     */
    public void setUltimoLocalManuais(String ultimoLocal) throws IOException {
        File dirHomeUser = getLocalWork();
        File dirEndereco = new File(dirHomeUser, PASTA_CONFIG);
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        File arq = new File(dirEndereco, ARQUIVO_ULTIMO_LOCAL_MANUAIS);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(arq))) {
            writer.write(ultimoLocal);
        }
    }

    /**
     * Built from user.home on each call and not created here.
     */
    public File getLocalWork() {
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        return new File(dirHomeUser, PASTA_WORK);
    }

    public File getLocalMapas() {
        return new File(getLocalWork(), PASTA_MAPAS);
    }

    public File getLocalPowerGrip() {
        return new File(getLocalWork(), PASTA_POWERGRIP);
    }

    /**
     * Same folder that holds the recent list, the language file and most last-location files.
     */
    public File getLocalConfig() {
        String homeUser = System.getProperty("user.home");
        File dirHomeUser = new File(homeUser);
        return new File(dirHomeUser, PASTA_CONFIG);
    }

    /**
     * Creates the folder on first use; a failed mkdirs throws, so a returned folder existed at
     * that moment.
     */
    public File getLocalUpdate() throws IOException {
        File dirEndereco = new File(getLocalConfig(), PASTA_CONFIG_UPDATE);

        //Se pasta nao existir entao criar
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        return dirEndereco;
    }

    public File getLocalTemp() throws IOException {
        File dirEndereco = new File(getLocalConfig(), PASTA_CONFIG_TMP);

        //Se pasta nao existir entao criar
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        return dirEndereco;
    }

    /**
     * Also called during construction so the Backup folder exists from the start.
     */
    public File getLocalBackup() throws IOException {
        File dirEndereco = new File(getLocalWork(), PASTA_MAPAS_BACKUP);

        //Se pasta nao existir entao criar
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        return dirEndereco;
    }

    /**
     * Only builds the path; the folder is created during the constructor's setup.
     */
    public File getLocalLog() {
        return new File(getLocalWork(), PASTA_LOGS);
    }

    /**
     * Returns the path only; the file may not exist, and nothing here reads or writes it.
     */
    public File getArquivoConfigDatalogger() {
        File dirConfig = getLocalConfig();
        return new File(dirConfig, ARQUIVO_CONFIG_DATALOGGER);
    }

    public File getArquivoConfigImagens() {
        File dirConfig = getLocalConfig();
        return new File(dirConfig, ARQUIVO_CONFIG_IMAGENS);
    }

    public File getArquivoConfigManuais() {
        File dirConfig = getLocalConfig();
        return new File(dirConfig, ARQUIVO_CONFIG_MANUAIS);
    }

    /**
     * Private: the language is read and written only through getIdioma and setIdioma.
     */
    private File getArquivoConfigIdioma() {
        File dirConfig = getLocalConfig();
        return new File(dirConfig, ARQUIVO_CONFIG_IDIOMA);
    }

    public File getArquivoConfigMonitoramento() {
        File dirConfig = getLocalConfig();
        return new File(dirConfig, ARQUIVO_CONFIG_MONITORAMENTO);
    }

    public File getArquivoConfigMapa3d() {
        File dirConfig = getLocalConfig();
        return new File(dirConfig, ARQUIVO_CONFIG_MAPA3D);
    }

    public File getArquivoConfigDadosEnviarPorEmail() {
        File dirConfig = getLocalConfig();
        return new File(dirConfig, ARQUIVO_CONFIG_DADOS_EMAIL);
    }

    /**
     * Images live under the config folder, not the work folder, and the folder is created when
     * missing.
     */
    public File getLocalImagens() throws IOException {
        File dirConfig = getLocalConfig();
        File dirEndereco = new File(dirConfig, PASTA_CONFIG_IMAGENS);

        //Se pasta nao existir entao criar
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        return dirEndereco;
    }

    public File getLocalManuais() throws IOException {
        File dirConfig = getLocalConfig();
        File dirEndereco = new File(dirConfig, PASTA_CONFIG_MANUAIS);

        //Se pasta nao existir entao criar
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        return dirEndereco;
    }

    public File getLocalFirmware() throws IOException {
        File dirEndereco = new File(getLocalConfig(), PASTA_CONFIG_FIRMWARE);

        //Se pasta nao existir entao criar
        if (!dirEndereco.exists()) {
            if (!dirEndereco.mkdirs()) {
                throw new IOException("Erro ao criar a pasta " + dirEndereco.getAbsolutePath());
            }
        }
        return dirEndereco;
    }

    /**
     * The file content must equal an abbreviation exactly, so trailing whitespace or a line break
     * falls back to PORTUGUES, as does a read error, which is logged. Bytes are decoded with the
     * platform default charset, matching setIdioma.
     */
    public IdiomaEnum getIdioma() {
        IdiomaEnum retorno = IdiomaEnum.PORTUGUES;

        File arq = getArquivoConfigIdioma();
        if (arq.exists()) {
            try {
                String conteudo = new String(Files.readAllBytes(arq.toPath()));

                for (IdiomaEnum idioma : IdiomaEnum.values()) {
                    if (idioma.getAbreviacao().equals(conteudo)) {
                        retorno = idioma;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                TrataErro.gravarLog(e);
            }
        }

        return retorno;
    }

    /**
     * Writes the bare abbreviation with no line break, the form getIdioma compares against; errors
     * are logged and not rethrown.
     */
    public void setIdioma(IdiomaEnum idioma) {
        File arq = getArquivoConfigIdioma();

        try {
            Files.write(arq.toPath(), idioma.getAbreviacao().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            TrataErro.gravarLog(e);
        }
    }

    /**
     * Only builds the path under the work folder; the folder is not created here.
     */
    public File getLocalUltimaTransferencia() {
        return new File(getLocalWork(), PASTA_MAPAS_ULTIMATRANFERENCIA);
    }
}
