/*
 * Manages one HID device over purejavahidapi: it finds it by vendor and product id, opens it,
 * sends fixed 64-byte output reports and routes incoming 64-byte reports to listeners and the
 * motor monitor. conectar opens the handle and starts a watcher thread that re-enumerates once a
 * second and calls desconectar when the device is gone. enviarComando spaces writes using the
 * shared tempoUsb timestamp, which the input listener also refreshes. In Win7 mode each write runs
 * on a shared executor with a time limit, and a stalled write reopens the handle and reattaches
 * the input listener. iniciarMonitoramento must follow a successful conectar, since it uses the
 * open handle.
 */
package br.com.galnotix.ecumanager.ecu.usb;

import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.ecu.BufferCircular;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.TransmissaoListener;
import br.com.galnotix.ecumanager.ecu.comando.Comando;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import purejavahidapi.HidDevice;
import purejavahidapi.HidDeviceInfo;
import purejavahidapi.InputReportListener;
import purejavahidapi.PureJavaHidApi;

public class DispositivoUsb {

  public static final short VENDOR_ID = (short) 0xFFFE;
  public static final short PRODUCT_ID = (short) 0x2711;
  public static final short BOOTLOAD_ID = (short) 0xFFFE;
  
  private final long TIMEOUT_USB = 2500;

  private static final byte OUT_ENDPOINT = 0x01;
  private static final byte IN_ENDPOINT = (byte) 0x81;
  private static final byte INTERFACE = 0x00;
  
  private short pId;
  private short vId;
  
  private HidDeviceInfo deviceInfo;
  private HidDevice device;
  
  /**
   * False only while desconectar is running and true otherwise, so callers can poll
   * isExecutouDesconexao to wait out the 2500 ms disconnect pause.
   */
  private final AtomicBoolean executouDesconexao;
  private Thread monitorSaida;

  private final AtomicBoolean conectado;
  private final AtomicBoolean bootloader;
  private final AtomicBoolean updateImagens;
  private final AtomicBoolean datalogger;
  private Runnable eventoDesconectado;
  private TransmissaoListener eventoTransmissao;

  /**
   * Nanosecond time of the last USB activity, written by both send paths and by every input
   * report, so a send is spaced from the last received report as well as the last write.
   */
  private final AtomicLong tempoUsb = new AtomicLong(System.nanoTime());
  /**
   * Every registered Comando sees each input report through observar; Vector's synchronized
   * methods let add and remove from other threads run safely alongside the listener's forEach.
   */
  private final List<Comando> comandos = new Vector<>();
  
  /**
   * Static, so all instances share one cached pool; only the Win7 send path uses it, so a blocked
   * setOutputReport can be abandoned after a timeout.
   */
  private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
  
  private final Object lockInput = new Object();
  private boolean prioridadeMaximaInput;
  private InputReportListener inputListener;

  /**
   * All state flags start false and executouDesconexao starts true; vId and pId stay zero unless
   * verificar fills them.
   */
  public DispositivoUsb(HidDeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
    
    conectado = new AtomicBoolean(false);
    bootloader = new AtomicBoolean(false);
    updateImagens = new AtomicBoolean(false);
    datalogger = new AtomicBoolean(false);
    executouDesconexao = new AtomicBoolean(true);
  }

  /**
   * If openDevice throws, the method returns with conectado still false and no watcher thread
   * started.
   */
  public void conectar() {
    System.out.printf("Dispositivo Localizado: "
            + "VID = 0x%04X PID = 0x%04X Manufacturer = %s Product = %s Path = %s\n",
            deviceInfo.getVendorId(), deviceInfo.getProductId(),
            deviceInfo.getManufacturerString(), deviceInfo.getProductString(), deviceInfo.getPath());

    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    try {
      device = PureJavaHidApi.openDevice(deviceInfo);
    } catch (IOException e) {
      e.printStackTrace();
      return;
    }

    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }

    device.setDeviceRemovalListener(source -> desconectar());

    conectado.set(true);
    // Must run after conectado is set, because the watcher loop exits as soon as conectado reads
    // false.
    tratarDesconexao();
  }

  private void tratarDesconexao() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        while (conectado.get()) {
          if (device != null) {
            DispositivoUsb disp = verificar();
            // The comparison uses this instance's vId and pId fields, which only verificar sets; a
            // missing device or a different id pair ends the loop through desconectar.
            if (disp == null || disp.vId != vId || disp.pId != pId) {
              desconectar();
              break;
            }
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      }
    }).start();
  }

  /**
   * The caller must pass at least 64 bytes: a shorter array makes arraycopy throw, and the outer
   * catch logs it without sending.
   */
  public void enviarComandoWin7(byte[] comando) {

    try {
      if (conectado.get() && comando != null) {

        Future<?> future;

        byte[] envio = new byte[64];
        System.arraycopy(comando, 0, envio, 0, 64);

        // Minimum gap in nanoseconds: 1.2 ms normally, 4 ms in bootloader or image-update mode.
        // For example, a send 0.5 ms after the last one sleeps 0.7 ms first.
        long tempoAEsperar = 1200000;
        if (isBootloader() || isUpdateImagens()) {
          tempoAEsperar = 4000000;
        }

        //Verificar tempo mínimo entre envios USB
        long tempoCalc = (System.nanoTime() - tempoUsb.get());
        if (tempoCalc < tempoAEsperar) {
          TimeUnit.NANOSECONDS.sleep(tempoAEsperar - tempoCalc);
        }

        future = executor.submit(() -> {
          try {
            int send;
            send = device.setOutputReport((byte) 0, envio, 64);
            if (send == -1 || send == 0) {
              System.err.println("Falha no envio do pacote ");
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        });

        try {
          // If the write is not done within 1500 ms, the device is treated as stalled and the
          // handle is reopened.
          future.get(1500, TimeUnit.MILLISECONDS);
        } catch (TimeoutException ex) {
          if (isConectado()) {
            try {
              System.out.println("USB Travou");

              future.cancel(true);
              comandos.clear();

              // Replaces the removal listener on the stale handle, so a removal event from it only
              // prints and does not run desconectar.
              device.setDeviceRemovalListener(source -> {
                System.out.println("Dispositivo desconectado");
              });

              System.out.println("Fechando conexão...");

              System.out.println("Conexão fechada...");
              System.out.println("Reabrindo conexão...");

              // Reopens the first matching device from a fresh enumeration; if none is found, the
              // instance disconnects instead.
              deviceInfo = localizarDeviceInfo();
              if (deviceInfo != null) {
                device = PureJavaHidApi.openDevice(deviceInfo);

                device.setDeviceRemovalListener(source -> desconectar());
                // Reattaches the listener stored by iniciarMonitoramento so that input reports
                // keep flowing on the new handle.
                if (inputListener != null) {
                  device.setInputReportListener(inputListener);
                }

                System.out.println("Conexão reaberta...");

                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                // In real-time mode two packets are written, logged as leaving and then entering
                // real time. If that write does not finish within 2000 ms, it is cancelled and the
                // device is disconnected.
                if (comunicadorEcu.isModoTempoReal()) {
                  future = executor.submit(() -> {
                    try {
                      int send;
                      byte[] reenvio = new byte[64];
                      reenvio[0] = 0x45;
                      reenvio[1] = 0x51;
                      reenvio[63] = 0x2F;

                      Thread.sleep(5);

                      send = device.setOutputReport((byte) 0, reenvio, 64);
                      if (send == -1 || send == 0) {
                        System.err.println("Falha no envio do pacote sair tempo real");
                      }

                      reenvio = new byte[64];
                      reenvio[0] = 0x45;
                      reenvio[1] = 0x41;
                      reenvio[63] = 0x2F;

                      send = device.setOutputReport((byte) 0, reenvio, 64);
                      if (send == -1 || send == 0) {
                        System.err.println("Falha no envio do pacote entrar tempo real");
                      }

                      Thread.sleep(20);

                      throw new TimeoutException();
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  });
                  try {
                    future.get(2000, TimeUnit.MILLISECONDS);
                  } catch (TimeoutException ex3) {
                    future.cancel(true);
                    desconectar();
                  }
                }
              } else {
                desconectar();
              }
              Thread.sleep(200);
            } catch (Exception ex2) {
              desconectar();
              ex2.printStackTrace();
            }
          }

        }

        // The listener gets the caller's original array, not the padded copy, on a new thread so
        // that a slow listener cannot delay the send.
        if (eventoTransmissao != null) {
          new Thread(() -> eventoTransmissao.tx(comando)).start();
        }
        // Set after the write (or the recovery) completes, so the next gap is measured from the
        // end of this send.
        tempoUsb.set(System.nanoTime());
      }
    } catch (Exception ex) {
      TrataErro.gravarLog(ex);
      ex.printStackTrace();
    }
  }

  /**
   * Synchronized, so concurrent callers send one at a time, including those that go down the Win7
   * path.
   */
  public synchronized void enviarComando(byte[] comando) {

    if (VersaoControl.MODO_WIN_7) {
      enviarComandoWin7(comando);
    } else {

      try {
        
        if (conectado.get() && comando != null) {
          
          int send;

          Thread.yield();

          // Enforces a 1 ms minimum gap. For example, with 0.3 ms elapsed it sleeps 0.7 ms, and
          // the timestamp is stamped both before and after the write.
          long tempoCalc = System.nanoTime() - tempoUsb.get();
          if (tempoCalc < 1000000) {
            TimeUnit.NANOSECONDS.sleep(1000000 - tempoCalc);
          }
          tempoUsb.set(System.nanoTime());

          byte[] envio = new byte[64];
          System.arraycopy(comando, 0, envio, 0, 64);

          // Unlike the Win7 path, the transmit listener is called on the caller's thread, before
          // the write.
          if (eventoTransmissao != null) {
            eventoTransmissao.tx(comando);
          }

          try {
            send = device.setOutputReport((byte) 0, envio, 64);
            if (send == -1 || send == 0) {
              System.err.println("Falha no envio do pacote ");
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          tempoUsb.set(System.nanoTime());
        }
      } catch (Exception ex) {
        TrataErro.gravarLog(ex);
        ex.printStackTrace();
      }

    }

  }

  /**
   * The listener is kept in inputListener so the Win7 recovery can attach it to a reopened handle.
   */
  public void iniciarMonitoramento(BufferCircular buffer) {
    prioridadeMaximaInput = false;

    device.setInputReportListener(inputListener = (source, Id, data, len) -> {

      // Every report, even one arriving after disconnection, refreshes tempoUsb before the
      // conectado check.
      tempoUsb.set(System.nanoTime());

      if (!conectado.get()) {
        return;
      }

      // The callback thread's priority is raised once per iniciarMonitoramento call, on the first
      // report.
      if (!prioridadeMaximaInput) {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        prioridadeMaximaInput = true;
      }

      Thread.yield();

      // rx is always 64 bytes long, and bytes past len stay zero.
      byte[] rx = new byte[64];
      System.arraycopy(data, 0, rx, 0, len);

      //Analise de pacote
      synchronized (lockInput) {

        // Under lockInput reports are handled one at a time, in this order: transmit listener,
        // then every Comando, then MotorMonitor, which is skipped in bootloader, image-update and
        // datalogger modes.
        if (eventoTransmissao != null) {
          eventoTransmissao.rx(rx);
        }

        comandos.forEach(c -> c.observar(rx));

        if (!isBootloader() && !isUpdateImagens() && !isDatalogger()) {
          MotorMonitor.getInstance().processarPacote(rx);
        }
      }

    });
  }

  /**
   * Reached from the removal listener, the watcher thread, the Win7 timeout path or a caller. Each
   * call closes the handle, clears conectado, runs the disconnect callback and then holds
   * executouDesconexao false for 2500 ms.
   */
  public void desconectar() {
    
    try{
      
      executouDesconexao.set(false);
    
      try {
        device.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      conectado.set(false);
      if (eventoDesconectado != null) {
        eventoDesconectado.run();
      }
      
      try {
        Thread.sleep(2500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      
      System.out.println("Executou desconexão");
    }finally{
      executouDesconexao.set(true);
    }
    
  }

  /**
   * Printable ASCII bytes appear as padded characters and other bytes as two-digit hex. For
   * example, tag "RX" with bytes 0x41 0x05 prints "[RX] A 05 ".
   */
  public void output(String tag, byte[] data) {
    if (data == null || data.length == 0) {
      return;
    }

    StringBuilder s = new StringBuilder();
    s.append("[").append(tag).append("]");

    for (byte b : data) {
      if (b >= 32 && b <= 126) {
        s.append(String.format(" %c ", b));
      } else {
        s.append(String.format("%02X ", b));
      }
    }
    System.out.println(s);
  }

  /**
   * Uses the same format as output plus a newline; the writer belongs to the caller, and nothing
   * here flushes or closes it.
   */
  public void outputFile(String tag, byte[] data, BufferedWriter writer) {
    if (data == null || data.length == 0) {
      return;
    }

    try {
      writer.write("[");
      writer.write(tag);
      writer.write("]");

      for (byte b : data) {
        if (b >= 32 && b <= 126) {
          writer.write(String.format(" %c ", b));
        } else {
          writer.write(String.format("%02X ", b));
        }
      }

      writer.write("\n");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns a new, unconnected instance with ids filled in, with the bootloader flag set when the
   * product id equals BOOTLOAD_ID, or null when no device matches.
   */
  public static DispositivoUsb verificar() {
    HidDeviceInfo devInfo = localizarDeviceInfo();
    if (devInfo == null) {
      return null;
    }

    DispositivoUsb dispositivo = new DispositivoUsb(devInfo);
    dispositivo.vId = devInfo.getVendorId();
    dispositivo.pId = devInfo.getProductId();

    if (dispositivo.pId == BOOTLOAD_ID) {
      dispositivo.bootloader.set(true);
    }

    return dispositivo;
  }

  /**
   * Takes the first enumerated device whose vendor id matches and whose product id is either
   * PRODUCT_ID or BOOTLOAD_ID.
   */
  public static HidDeviceInfo localizarDeviceInfo() {
    HidDeviceInfo devInfo = null;
    List<HidDeviceInfo> devList = PureJavaHidApi.enumerateDevices();
    for (HidDeviceInfo info : devList) {
      if (info.getVendorId() == VENDOR_ID && (info.getProductId() == PRODUCT_ID || info.getProductId() == BOOTLOAD_ID)) {
        devInfo = info;
        break;
      }
    }
    return devInfo;
  }

  public void setEventoDesconectado(Runnable eventoDesconectado) {
    this.eventoDesconectado = eventoDesconectado;
  }

  public void setEventoTransmissao(TransmissaoListener eventoTransmissao) {
    this.eventoTransmissao = eventoTransmissao;
  }

  public boolean isConectado() {
    return this.conectado.get();
  }

  public boolean isBootloader() {
    return bootloader.get();
  }

  public boolean isUpdateImagens() {
    return updateImagens.get();
  }

  public void setUpdateImagens(boolean update) {
    this.updateImagens.set(update);
  }

  public boolean isDatalogger() {
    return datalogger.get();
  }

  public void setDatalogger(boolean update) {
    this.datalogger.set(update);
  }

  public boolean isExecutouDesconexao() {
    return executouDesconexao.get();
  }
  
  public void addComando(Comando comando) {
    this.comandos.add(comando);
  }

  public void removeComando(Comando comando) {
    this.comandos.remove(comando);
  }
  
  /**
   * Only closes the handle: conectado, the disconnect callback and the watcher thread are left
   * untouched.
   */
  public void destravar() {
    
    device.close();
    
  }

  public short getPID() {
    return this.pId;
  }
  public short getVID() {
    return this.vId;
  }

}
