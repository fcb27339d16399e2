package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.converter.Converter;
import br.com.galnotix.ecumanager.data.converter.FlagConverter;
import br.com.galnotix.ecumanager.data.converter.Int16Converter;
import br.com.galnotix.ecumanager.data.converter.Int8Converter;
import br.com.galnotix.ecumanager.data.converter.IntFlagConverter;
import br.com.galnotix.ecumanager.data.converter.RawBaseConverter;
import br.com.galnotix.ecumanager.erro.TrataErro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <b>Descri&ccedil;&atilde;o:</b><br>
 * Classe genérica para manipulação de qualquer tipo de mapa.<br>
 *
 */
public class MotorMapa {

	private byte[] mapa;

	private String nomeMapa = "";
	private String nomeModulo = "";

	private ModeloECU modeloECU = ModeloECU.PRO_INJECT;
	private byte[] numSerieOrigem = new byte[4];

	private HashMap<MapaEnum, DescricaoItemMapa> descricoes = new HashMap<>();
	private List<ChangeEventMotorMapa> listenersGlobais = new ArrayList<>();

	private CheckValoresOperacionais eventoCheckValoresOperacionais;

	private int pos;
	
	private Int8Converter int8ConverterInstance = new Int8Converter();
	private Int16Converter int16ConverterInstance = new Int16Converter();
	private FlagConverter flagConverterInstance = new FlagConverter();
	private IntFlagConverter intFlagConverterInstance = new IntFlagConverter();
	private RawBaseConverter rawBaseConverter = new RawBaseConverter();
	
	/**
	 * Construtor geral.
	 */
	public MotorMapa(int tamanho) {
  	mapa = new byte[tamanho];
	}

	/**
	 * Método para adicionar valor numérico de 8 bits.<br>
	 * Internamente, a classe Int8Converter é utilizada.<br>
	 */
	public void addInt8(MapaEnum item) {
  	add(item, TipoItemMotorMapaEnum.INT8, 1, int8ConverterInstance, null);
	}

	/**
	 * Método para adicionar valor numérico de 8 bits.
	 */
	public void addInt8(MapaEnum item, Converter converter) {
  	add(item, TipoItemMotorMapaEnum.INT8, 1, converter, null);
	}

	/**
	 * Método para adicionar valor numérico de 16 bits.
	 */
	public void addInt16(MapaEnum item) {
  	// The size argument of 1 is the element count; the byte step of 2 comes from the INT16 case in
  	// add.
  	add(item, TipoItemMotorMapaEnum.INT16, 1, int16ConverterInstance, null);
	}

	/**
	 * Método para adicionar valor numérico de 16 bits.
	 */
	public void addInt16(MapaEnum item, Converter converter) {
  	add(item, TipoItemMotorMapaEnum.INT16, 1, converter, null);
	}

	/**
	 * Método utilizado para agrupar e utilizar itens do tipo TipoItemMotorMapaEnum.FLAG.<br>
	 * <br>
	 * <i>tamanho</i> deve ser múltiplo de 8.
	 */
	public void addFlagRegion(MapaEnum item, int tamanho) {
  	add(item, TipoItemMotorMapaEnum.FLAG_REGION, tamanho, null, null);
	}

	/**
	 * Método para inserir valores do tipo flag (booleanos).<br>
	 * Internamente, a classe FlagConverter é utilizada.<br>
	 * Este método requer que o valor da posição seja definido.
	 */
	public void addFlag(MapaEnum item, MapaEnum flagRegion, int pos) {
  	add(item, TipoItemMotorMapaEnum.FLAG, pos, flagConverterInstance, flagRegion);
	}

	/**
	 * Método para inserir valores do tipo flag (booleanos).<br>
	 * Internamente, a classe IntFlagConverter é utilizada.<br>
	 * Este método requer que o valor da posição seja definido.
	 */
	public void addFlagInt(MapaEnum item, MapaEnum flagRegion, int pos) {
  	add(item, TipoItemMotorMapaEnum.FLAG, pos, intFlagConverterInstance, flagRegion);
	}

	/**
	 * Método para adicionar um array de valores 8 bits.<br>
	 * Internamente, a classe Int8Converter é utilizada.<br>
	 */
	public void addMatriz8(MapaEnum item, int tamanho) {
  	add(item, TipoItemMotorMapaEnum.MATRIZ8, tamanho, int8ConverterInstance, null);
	}

	/**
	 * Método para adicionar um array de valores 8 bits.
	 */
	public void addMatriz8(MapaEnum item, int tamanho, Converter converter) {
  	add(item, TipoItemMotorMapaEnum.MATRIZ8, tamanho, converter, null);
	}

	/**
	 * Método para adicionar um array de valores 16 bits.<br>
	 * Internamente, a classe Int16Converter é utilizada.<br>
	 */
	public void addMatriz16(MapaEnum item, int tamanho) {
  	add(item, TipoItemMotorMapaEnum.MATRIZ16, tamanho, int16ConverterInstance, null);
	}

	/**
	 * Método para adicionar um array de valores 16 bits.
	 */
	public void addMatriz16(MapaEnum item, int tamanho, Converter converter) {
  	add(item, TipoItemMotorMapaEnum.MATRIZ16, tamanho, converter, null);
	}

	/**
	 * Lays items out in call order: each non-FLAG item starts at the current byte offset pos, and
	 * pos then advances by the item's size. Calling addInt16 then addMatriz8(x, 4) places them at
	 * offsets 0 and 2 and leaves pos at 6.
	 */
	private void add(MapaEnum item, TipoItemMotorMapaEnum tipo, int tamOuPos, Converter converter, MapaEnum flagRegion) {

		// An item of MapaEnum.VAZIO is never registered but still advances pos, so it reserves
		// bytes in the layout without being reachable through get or set.
		if (item != MapaEnum.VAZIO) {

			DescricaoItemMapa desc = new DescricaoItemMapa();

			desc.setTipo(tipo);
			desc.setConverter(converter);

			// Flags usam a posição do bit dentro da região de flags
			if (tipo == TipoItemMotorMapaEnum.FLAG) {
				// For a FLAG, posicao is the bit index inside its region, not a byte offset. The
				// region must already be registered, or the lookup below yields null.
				desc.setPosicao(tamOuPos);
				desc.setTamanho(1);
			}
			else {
				desc.setPosicao(pos);
				desc.setTamanho(tamOuPos);
			}

			if (flagRegion != null) {
				DescricaoItemMapa descFlagRegion = descricoes.get(flagRegion);
				desc.setFlagRegion(descFlagRegion);
			}

			descricoes.put(item, desc);
		}

		// Avança a posição em bytes; itens FLAG não ocupam espaço próprio
		switch (tipo) {
			case INT8:
				pos++;
				break;
			case INT16:
				pos +=2;
				break;
			case MATRIZ8:
				pos += tamOuPos;
				break;
			case MATRIZ16:
				// Each MATRIZ16 element takes two bytes, so a 10-element matrix advances pos by
				// 20.
				pos += tamOuPos * 2;
				break;
			case FLAG_REGION:
				// The region size is given in bits and converted to bytes by integer division, so
				// 16 reserves 2 bytes and a size that is not a multiple of 8 loses the remainder.
				pos += tamOuPos / 8;
				break;
		}		
	}

	/**
	 * Método para adição de eventos personalizados para um determinado item do mapa.
	 */
	public void addListener(MapaEnum item, ChangeEventMotorMapa listener) {
		// Throws NullPointerException if the item was never registered, including VAZIO.
		descricoes
			.get(item)
			.getListeners()
			.add(listener);
	}

	/**
	 * Método para recuperar o valor de um item do mapa do motor.<br>
	 * Utiliza o índice 0, próprio para tipos de valores únicos (número inteiro de 8 ou 16 bits).
	 */
	public Object get(MapaEnum item) {
		return get(item, 0);
	}

	/**
	 * Método para recuperar o valor de um item do mapa do motor.<br>
	 * Para itens do tipo array, é necessário informar o índice do valor. Deve-se
	 * informar o índice 0 para tipos de valores únicos (número inteiro de 8 ou 16 bits).
	 */
	public Object get(MapaEnum item, int index) {
		return get(item, index, true);
	}

	/**
	 * Método para recuperar o valor de um item do mapa do motor.
	 */
	public Object get(MapaEnum item, boolean formatoConvertido) {
		return get(item, 0, formatoConvertido);
	}

	/**
	 * Método para recuperar o valor de um item do mapa do motor.
	 */
	public Object get(MapaEnum item, int index, boolean formatoConvertido) {

		// An unregistered item gives a null desc, and a NullPointerException is thrown in the
		// converter call or in getConverter.
		DescricaoItemMapa desc = descricoes.get(item);
		Converter converter;
		if (formatoConvertido)
			converter = desc.getConverter();
		else
			converter = rawBaseConverter;

		return converter.get(mapa, desc, index);
	}

	/**
	 * Método para alterar o valor de um item do mapa do motor.
	 */
	public void set(MapaEnum item, Object valor) {
		set(item, valor, 0);
	}

	/**
	 * Método para alterar o valor de um item do mapa do motor.
	 */
	public void set(MapaEnum item, Object valor, int index) {
		set(item, valor, index, true);
	}

	/**
	 * Método para alterar o valor de um item do mapa do motor.
	 */
	public void set(MapaEnum item, Object valor, boolean formatoConvertido) {
		set(item, valor, 0, formatoConvertido);
	}

	/**
	 * Método para alterar o valor de um item do mapa do motor.
	 */
	public void set(MapaEnum item, Object valor, int index, boolean formatoConvertido) {

		DescricaoItemMapa desc = descricoes.get(item);
		// The current value is read in the same format, converted or raw, as the incoming value so
		// that the equality check below compares like with like.
		Object valorAtual = get(item, index, formatoConvertido);

		Converter converter;
		if (formatoConvertido)
			converter = desc.getConverter();
		else
			converter = rawBaseConverter;

		// When the new value equals the current one, nothing is written and no listener is called.
		if (!converter.equals(valorAtual, valor)) {
		
			// The bytes are written before any listener runs, so a listener returning false stops
			// the rest of the notifications but does not undo the change.
			converter.set(mapa, desc, valor, index);
			
			boolean atualizar = true;
			for (ChangeEventMotorMapa event : listenersGlobais) {
				try {
					// An exception from a listener leaves atualizar unchanged from the previous
					// listener and the loop continues.
					atualizar = event.changeEvent(item, valorAtual, valor, index);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}

				if (!atualizar)
					break;
			}

			// Raw writes notify only the global listeners, never the item's own listeners.
			if (!formatoConvertido)
				return;

			// If a global listener returned false, the finally block breaks out after the first
			// item listener has already run.
			for (ChangeEventMotorMapa event : desc.getListeners())
				try {
					atualizar = event.changeEvent(item, valorAtual, valor, index);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				finally {
					// Because this sits in finally, it also runs after a caught exception, with
					// the atualizar value left by an earlier call.
					if (!atualizar)
						break;
				}
		}
	}

	/**
	 * Método para recuperar o array de bytes com os valores dos itens.<br>
	 * Este método não é recomendado para realizar backups do array de bytes.
	 */
	public byte[] getMapa() {
		// Returns the live array itself, so writes through it skip the converters and listeners.
		return mapa;
	}

	/**
	 * Método para carregar uma cópia do array de bytes do mapa.<br>
	 * Executa a verificação de valores operacionais, se definida, e pode reiniciar o número de série de origem.
	 */
	public void setMapa(byte[] mapa, boolean resetNumSerieOrigem) {
		// The input is cloned, so the caller's array and this map do not share changes afterwards.
		// The array length comes from the input, not from the constructor's tamanho.
		this.mapa = mapa.clone();
		
		if (eventoCheckValoresOperacionais != null)
			try {
				// The check runs after the new bytes are in place. Its failures are logged and do
				// not stop the load.
				eventoCheckValoresOperacionais.executar(this);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				TrataErro.gravarLog(ex);;
			}
		
		if (resetNumSerieOrigem)
		{
			// Sets all four serial-origin bytes to 0xFF on reset.
			setNumSerieOrigem(new byte[]{(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF});
		}
	}

	/**
	 * Método para recuperar o nome do motor mapa
	 */
	public String getNomeMapa() {
		return nomeMapa;
	}

	/**
	 * Método para costumizar o nome do motor mapa
	 */
	public void setNomeMapa(String nomeMapa) {
		this.nomeMapa = nomeMapa;
	}

	/**
	 * Método para recuperar o nome da motor ecu.
	 */
	public String getNomeModulo() {
		return nomeModulo;
	}

	/**
	 * Método para costumizar o nome da motor ecu.
	 */
	public void setNomeModulo(String nomeModulo) {
		this.nomeModulo = nomeModulo;
	}

	/**
	 * Retorna o modelo de ecu do produto
	 */
	public ModeloECU getModeloECU() {
		return modeloECU;
	}

	/**
	 * Altera o modelo de ecu do produto
	 */
	public void setModeloECU(ModeloECU modeloECU) {
		this.modeloECU = modeloECU;
	}

	public byte[] getNumSerieOrigem() {
		return numSerieOrigem;
	}

	public void setNumSerieOrigem(byte[] numSerieOrigem) {
  	// The clone keeps later changes to the caller's array from reaching this field. A null
  	// argument throws.
  	this.numSerieOrigem = numSerieOrigem.clone();
	}
	
	public void setCheckValoresOperacionais(CheckValoresOperacionais evento) {
		this.eventoCheckValoresOperacionais = evento;
	}

	public List<ChangeEventMotorMapa> getListenersGlobais() {
  	return listenersGlobais;
	}

	/**
	 * Altera a implementa&ccedil;&atilde;o de tipo do converter a ser utilizado.
	 */
	public void setConverter(MapaEnum campo, Converter converter) {

		DescricaoItemMapa descricao = descricoes.get(campo);

		// Unregistered fields are ignored silently.
		if (descricao != null) {
			descricao.setConverter(converter);
		}
	}

	public HashMap<MapaEnum, DescricaoItemMapa> getDescricoes() {
  	return descricoes;
	}

	public void setDescricoes(HashMap<MapaEnum, DescricaoItemMapa> descricoes) {
  	this.descricoes = descricoes;
	}

	/**
	 * Define a próxima posição a ser inserida no mapa.
	 */
	public void setPos(int pos) {
  	this.pos = pos;
	}

	/**
	 * Returns the layout size built by the add calls, which can differ from the length of the mapa
	 * array.
	 */
	public int getSizeMapa() {
  	return pos;
	}
}
