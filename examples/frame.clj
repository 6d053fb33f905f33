;; Builds a frame with Clojure's proxy, which loads DLLAutoReloader.core.proxy$javax.swing.JFrame$0.
(ns DLLAutoReloader.core
  (:import (javax.swing JFrame JLabel)))

(def frame
  (proxy [JFrame] ["a title"]
    (getTitle [] (str "proxied: " (proxy-super getTitle)))
    (setSize
      ([d] (proxy-super setSize d))
      ([w h] (println "setSize called with" w h) (proxy-super setSize (* 2 w) (* 2 h))))))

(println "class:" (.getName (class frame)))
(println "getTitle:" (.getTitle frame))
(.setSize frame 160 100)
(println "getSize:" (.getSize frame))

(.add (.getContentPane frame) (JLabel. "Hello from DLLAutoReloader.core"))
(.setVisible frame true)

(update-proxy frame {"getTitle" (fn [this] "swapped title")})
(println "after update-proxy, getTitle:" (.getTitle frame))
(println "proxy-mappings keys:" (sort (keys (proxy-mappings frame))))

(Thread/sleep 3000)
(.dispose frame)
(shutdown-agents)
