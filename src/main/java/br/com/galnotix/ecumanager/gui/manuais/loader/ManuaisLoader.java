/*
 * Decides which manuals need downloading and records completed downloads. verificarAtualizacoes
 * resolves each manual's current URL, compares it with the saved configuration and fills two
 * arrays indexed by enum ordinal, which baixarManual and getUrl then read; before it runs they
 * return false and null. registrarDonwloadConfiguracao rewrites the saved configuration after each
 * download. One shared instance keeps this state between the check and the download dialog.
 */
package br.com.galnotix.ecumanager.gui.manuais.loader;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.gui.manuais.ManuaisEnum;
import br.com.galnotix.ecumanager.gui.manuais.gravacao.ManuaisConfig;
import br.com.galnotix.ecumanager.gui.manuais.gravacao.ManuaisConfigGravacao;
import br.com.galnotix.ecumanager.gui.manuais.gravacao.ManuaisConfigItem;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class ManuaisLoader {

    private static ManuaisLoader instance;
    private String[] urls;
    private boolean[] baixar;

    private ManuaisLoader() {
        int qtdManuais = ManuaisEnum.values().length;
        this.urls = new String[qtdManuais];
        this.baixar = new boolean[qtdManuais];
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static ManuaisLoader getInstance() {
        if (instance == null) {
            instance = new ManuaisLoader();
        }
        return instance;
    }

    public void verificarAtualizacoes() throws Exception {
        ManuaisConfig config = new ManuaisConfigGravacao().lerArquivo();
        for (ManuaisEnum manual : ManuaisEnum.values()) {
            // The resolved URL is the redirect target, not the manual's fixed address.
            String url = verificarUrl(manual.getEndereco());
            Optional<ManuaisConfigItem> resultado = config.getItens().stream().filter(i -> i.getManual() == manual).findFirst();
            boolean precisaBaixar = false;
            // A saved item with a null URL is compared null-safely here.
            if (!resultado.isPresent() || !Objects.equals(resultado.get().getUrl(), url)) {
                precisaBaixar = true;
            }
            int i = manual.ordinal();
            urls[i] = url;
            // A manual needs downloading when it has no saved entry or its saved URL differs, and
            // only if a URL was resolved; a saved URL equal to the resolved one gives false.
            baixar[i] = precisaBaixar && url != null;
            System.out.println(url);
            File arq = getArquivo(manual);
            // A missing local PDF forces a download even when no URL could be resolved.
            if (!arq.exists()) {
                baixar[i] = true;
            }
        }
    }

    public File getArquivo(ManuaisEnum manual) throws Exception {
        File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalManuais();
        // The file name is the lower-cased enum constant name plus .pdf in the configured manuals
        // directory.
        return new File(dir, manual.name().toLowerCase() + ".pdf");
    }

    public void registrarDonwloadConfiguracao(ManuaisEnum manualBaixado) throws Exception {
        ManuaisConfig config = new ManuaisConfigGravacao().lerArquivo();
        // The list is rebuilt in enum order: the downloaded manual gets its newly resolved URL,
        // others keep their saved entry, or get one with an empty URL when none was saved.
        List<ManuaisConfigItem> itens = new ArrayList<>();
        for (ManuaisEnum manual : ManuaisEnum.values()) {
            Optional<ManuaisConfigItem> resultado = config.getItens().stream().filter(i -> i.getManual() == manual).findFirst();
            ManuaisConfigItem configItem;
            if (resultado.isPresent() && manual != manualBaixado) {
                configItem = resultado.get();
            }
            else {
                configItem = new ManuaisConfigItem();
                configItem.setManual(manual);
                configItem.setUrl(manual == manualBaixado ? urls[manual.ordinal()] : "");
            }
            itens.add(configItem);
        }
        config = new ManuaisConfig();
        config.setItens(itens);
        new ManuaisConfigGravacao().salvarArquivo(config);
    }

    private String verificarUrl(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so the Location header can be read; without a redirect the
        // header is absent and null is returned.
        con.setInstanceFollowRedirects(false);
        con.connect();
        String retorno = con.getHeaderField("Location");
        con.disconnect();
        return retorno;
    }

    public boolean baixarManual(ManuaisEnum manual) {
        return baixar[manual.ordinal()];
    }

    public String getUrl(ManuaisEnum manual) {
        return urls[manual.ordinal()];
    }

}
